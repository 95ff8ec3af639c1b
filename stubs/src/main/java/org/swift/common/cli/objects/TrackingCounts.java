/*
 * Stand-in for the CLI framework library that the client extends (its maker's own library, served by
 * no registry): counts of good, bad and other results.
 */
package org.swift.common.cli.objects;

public class TrackingCounts {
    private int good;
    private int bad;
    private int other;

    public void addGood() { good++; }
    public void addBad() { bad++; }
    public void addOther() { other++; }
    public int getGoodCount() { return good; }
    public int getBadCount() { return bad; }
    public int getOtherCount() { return other; }
    public boolean noBad() { return bad == 0; }
}
