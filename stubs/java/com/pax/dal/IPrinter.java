// Stand-in for the PAX printer SDK (a device, served by no registry). It keeps what it is told to
// print, text and paper steps in order, so that a run can read the slip back with getSlip().
package com.pax.dal;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;

public class IPrinter {

    private final StringBuilder slip = new StringBuilder();
    private RuntimeException failure;

    public void init() {
        slip.setLength(0);
    }

    public void fontSet(EFontTypeAscii asciiFontType, EFontTypeExtCode cFontType) {
    }

    public void spaceSet(byte wordSpace, byte lineSpace) {
    }

    public void leftIndent(short indent) {
    }

    public void printStr(String str, String charset) {
        slip.append(str);
    }

    public void step(int b) {
        slip.append('\n');
    }

    public int start() {
        RuntimeException failure = this.failure;
        this.failure = null;
        if (failure != null) {
            throw failure;
        }
        return 0;
    }

    /** Makes the next start() throw, as the SDK does when the device cannot print. */
    public void failNextStart(RuntimeException failure) {
        this.failure = failure;
    }

    public String getSlip() {
        return slip.toString();
    }
}
