package org.ow2.petals.pairingdb.database.bean;

import java.util.Comparator;
import java.util.Objects;

/**
 * Data identified by link.
 */
public class DataLink implements Comparable<DataLink> {

    private static final int HASH_CODE = 42;
    /**
     * Nulls sort before any non-null value, so links with missing fields can still be ordered.
     */
    private static final Comparator<String> FIELD_ORDER = Comparator.nullsFirst(Comparator.<String>naturalOrder());
    private String dateLink;
    private String giaddr = null;
    private String icc = null;
    private String ip = null;
    private String macAddress = null;

    /**
     * Get the dateLink field.
     * @return the dateLink.
     */
    public final String getDateLink() {
        return dateLink;
    }

    /**
     * Set the dateLink field.
     * @param dateLink the dateLink to set.
     */
    public final void setDateLink(final String dateLink) {
        this.dateLink = dateLink;
    }

    /**
     * Get the giaddr field.
     * @return the giaddr.
     */
    public final String getGiaddr() {
        return giaddr;
    }

    /**
     * Set the giaddr field.
     * @param giaddr the giaddr to set.
     */
    public final void setGiaddr(final String giaddr) {
        this.giaddr = giaddr;
    }

    /**
     * Get the icc field.
     * @return the icc.
     */
    public final String getIcc() {
        return icc;
    }

    /**
     * Set the icc field.
     * @param icc the icc to set.
     */
    public final void setIcc(final String icc) {
        this.icc = icc;
    }

    /**
     * Get the ip field.
     * @return the ip.
     */
    public final String getIp() {
        return ip;
    }

    /**
     * Set the ip field.
     * @param ip the ip to set.
     */
    public final void setIp(final String ip) {
        this.ip = ip;
    }

    /**
     * Get the macAddress field.
     * @return the macAddress.
     */
    public final String getMacAddress() {
        return macAddress;
    }

    /**
     * Set the macAddress field.
     * @param macAddress the macAddress to set.
     */
    public final void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public final int compareTo(final DataLink other) {
        // Ordering uses giaddr, then icc, then macAddress only; dateLink and ip are ignored. Two
        // links that differ only in ip compare as 0, so a TreeSet keeps just the first one added.
        int result = FIELD_ORDER.compare(giaddr, other.giaddr);
        if (result == 0) {
            result = FIELD_ORDER.compare(icc, other.icc);
        }
        if (result == 0) {
            result = FIELD_ORDER.compare(macAddress, other.macAddress);
        }
        return result;
    }

    /**
     * Test the equality of the link datas of two links.
     * @param obj The other {@link DataLink}.
     * @return true if the two datalinks are the same.
     */
    @Override
    public final boolean equals(final Object obj) {
        boolean result = false;
        DataLink link = null;
        if (obj instanceof DataLink) {
            link = (DataLink) obj;
        }
        // equals uses the same three fields as compareTo, which keeps it consistent with the
        // ordering.
        if (link != null && Objects.equals(giaddr, link.giaddr) && Objects.equals(icc, link.icc)
                && Objects.equals(macAddress, link.macAddress)) {
            result = true;
        }
        return result;
    }

    /**
     * Not designed.
     * @return Not designed.
     */
    @Override
    public final int hashCode() {
        // With assertions enabled this throws AssertionError. Without them every link hashes to
        // 42, so all links share one bucket in a hash-based collection.
        assert (false) : "hashCode not designed";
        return HASH_CODE;
    }
}
