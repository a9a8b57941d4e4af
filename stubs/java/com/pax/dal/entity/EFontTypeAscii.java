// Stand-in for the PAX printer SDK (a device, served by no registry): only the fonts the app sets.
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_8_32, FONT_16_24, FONT_16_32, FONT_32_48
}
