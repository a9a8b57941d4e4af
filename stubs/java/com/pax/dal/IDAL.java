// Stand-in for the PAX printer SDK (a device, served by no registry): the device's one printer.
package com.pax.dal;

public class IDAL {

    private final IPrinter printer = new IPrinter();

    public IPrinter getPrinter() {
        return printer;
    }
}
