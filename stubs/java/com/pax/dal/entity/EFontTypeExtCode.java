// Stand-in for the PAX printer SDK (a device, served by no registry): only the fonts the app sets.
package com.pax.dal.entity;

public enum EFontTypeExtCode {
    FONT_32_32, FONT_48_48
}
