package obvitia.br.infoluckmobile.util;

/**
 * Checks the two mod-11 check digits of a CPF (11 digits) or CNPJ (14 digits). The input must be
 * digits only, without dots, dashes or slashes. Anything else, including null, a wrong length or
 * all digits equal, gives false; nothing is thrown.
 */
public class ValidateCpfCnpj {

    private static final int[] CNPJ_WEIGHTS = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Example: "12345678909" is valid, "12345678900" and "11111111111" are not.
     */
    public static boolean isValidCPF(String cpf) {
        int[] digits = toDigits(cpf, 11);
        if (digits == null) {
            return false;
        }

        // Pesos 10..2 para o primeiro digito e 11..2 para o segundo
        for (int position = 9; position <= 10; position++) {
            int sum = 0;
            for (int i = 0; i < position; i++) {
                sum += digits[i] * (position + 1 - i);
            }
            if (digits[position] != checkDigit(sum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "11222333000181" is valid, "11222333000180" and "00000000000000" are not.
     */
    public static boolean isValidCNPJ(String cnpj) {
        int[] digits = toDigits(cnpj, 14);
        if (digits == null) {
            return false;
        }

        // Pesos 5,4,3,2,9..2 para o primeiro digito e 6,5,4,3,2,9..2 para o segundo
        for (int position = 12; position <= 13; position++) {
            int sum = 0;
            int offset = CNPJ_WEIGHTS.length - position;
            for (int i = 0; i < position; i++) {
                sum += digits[i] * CNPJ_WEIGHTS[offset + i];
            }
            if (digits[position] != checkDigit(sum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remainder 0 or 1 gives 0, otherwise 11 minus the remainder.
     */
    private static int checkDigit(int sum) {
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }

    /**
     * Returns the digits, or null for null, a wrong length, a character other than 0-9, or a
     * sequence of one repeated digit (those pass the arithmetic but are not valid numbers).
     */
    private static int[] toDigits(String value, int length) {
        if (value == null || value.length() != length) {
            return null;
        }

        int[] digits = new int[length];
        boolean allEqual = true;
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            digits[i] = c - '0';
            if (digits[i] != digits[0]) {
                allEqual = false;
            }
        }
        return allEqual ? null : digits;
    }
}
