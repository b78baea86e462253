package org.ow2.petals.pairingdb.database.bean;

/**
 * Data identified by terminal.
 */
public class DataTerminal {
}
