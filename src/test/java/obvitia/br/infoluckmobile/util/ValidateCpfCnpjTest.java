/*
 * Checks ValidateCpfCnpj with one valid CPF and one valid CNPJ, each beside the same number with
 * its last check digit raised by one. Numbers made of one repeated digit, and for CPF a
 * one-character string, must also be rejected.
 */
package obvitia.br.infoluckmobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateCpfCnpjTest {

    @Test
    public void checksTheCheckDigitsOfCpfAndCnpj() {
        assertTrue(ValidateCpfCnpj.isValidCPF("12345678909"));
        assertFalse(ValidateCpfCnpj.isValidCPF("12345678908"));
        assertFalse(ValidateCpfCnpj.isValidCPF("11111111111"));
        assertFalse(ValidateCpfCnpj.isValidCPF("*"));
        assertTrue(ValidateCpfCnpj.isValidCNPJ("11222333000181"));
        assertFalse(ValidateCpfCnpj.isValidCNPJ("11222333000182"));
        assertFalse(ValidateCpfCnpj.isValidCNPJ("00000000000000"));
    }
}
