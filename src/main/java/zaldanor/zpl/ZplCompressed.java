/*
 * Run-length encodes and decodes newline-separated rows of hex digits for ZPL graphic data.
 * compressHex turns each run of one digit into count letters followed by the digit. It writes ','
 * or '!' for a row made only of '0' or 'F', and ':' for a row whose encoding equals the previous
 * one. unCompressHex reverses this row by row. Both use the two parallel tables, where the letter
 * at index i stands for the count at the same index.
 */
package zaldanor.zpl;

public class ZplCompressed {

    /**
     * Counts run from 380 down to 20 in steps of 20, then from 19 to 1; charVal holds the letter
     * for each index.
     */
    private final static int[] intVal = {380, 360, 340, 320, 300, 280, 260,
            240, 220, 200, 180, 160, 140, 120, 100, 80, 60, 40, 20, 19, 18, 17,
            16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    private final static char[] charVal = {'y', 'x', 'w', 'v', 'u', 't', 's',
            'r', 'q', 'p', 'o', 'n', 'm', 'l', 'k', 'j', 'i', 'h', 'g', 'Y',
            'X', 'W', 'V', 'U', 'T', 'S', 'R', 'Q', 'P', 'O', 'N', 'M', 'L',
            'K', 'J', 'I', 'H', 'G'};

    /**
     * This is a linear search, and any character not in the table, such as a hex digit, gives 0,
     * which unCompressHex reads as not a count.
     */
    public static int intVal(char caractere) {

        for (int i = 0; i < charVal.length; i++) {
            if (charVal[i] == caractere) {
                return intVal[i];
            }
        }
        return 0;
    }

    /**
     * Only exact table values map to a letter, and anything else gives char 0. Callers split
     * counts above 20 into multiples of 20 up to 380 and a remainder.
     */
    public static char charVal(int valor) {

        for (int i = 0; i < intVal.length; i++) {
            if (intVal[i] == valor) {
                return charVal[i];
            }
        }
        return 0;
    }

    /**
     * Run-length encodes hex rows that each end in '\n'. bytesPerRow is the number of bytes per row,
     * so rowLen is the number of hex digits per row. Text after the last '\n' is never emitted.
     */
    public static String compressHex(final int bytesPerRow, final String originalHex) {
        StringBuilder compressedBody = new StringBuilder();

        // Each byte is two hex digits, so 3 bytes per row gives rows of 6 digits.
        int rowLen = bytesPerRow * 2;
        int count = 1;
        StringBuilder line = new StringBuilder();

        // An empty string throws here; the first digit opens the first run with count 1.
        char lastChar = originalHex.charAt(0);

        int currChar;
        boolean fullLine = false;
        int i;
        String previousRow = null;

        for (i = 1; i < originalHex.length(); i++) {

            // The first character after a '\n' starts the next row's run directly; count was
            // already reset to 1 when the newline was handled.
            if (fullLine) {
                lastChar = originalHex.charAt(i);
                fullLine = false;

            } else {
                currChar = originalHex.charAt(i);
                if (currChar == '\n') {

                    // Runs never cross a '\n', so count reaching rowLen means the whole row is one
                    // digit; with 2 bytes per row, "0000" becomes ",".
                    if (count >= rowLen && lastChar == '0') {
                        line.append(",");
                    } else if (count >= rowLen && lastChar == 'F') {
                        line.append("!");
                    } else if (count > 20) {
                        // For example, count 45 gives 40 ('h') and 5 ('K'), so a run of 45 zeros
                        // is written "hK0"; count 400 gives 'y' for 380, then 'g' for 20.
                        int multipleOf20 = (count / 20) * 20;
                        int restOf20 = count % 20;
                        // 380 is the largest letter, and counts in a row add up.
                        for (; multipleOf20 > 380; multipleOf20 -= 380) {
                            line.append(charVal(380));
                        }
                        line.append(charVal(multipleOf20));
                        if (restOf20 != 0) {
                            line.append(charVal(restOf20));
                        }
                        line.append(lastChar);
                    } else {
                        // Counts of 20 or less use one letter, so even a single digit gets a
                        // prefix: a lone 5 becomes "G5".
                        line.append(charVal(count));
                        line.append(lastChar);
                    }
                    String currentHex = line.toString();
                    if (currentHex.equals(previousRow)) {
                        compressedBody.append(":");
                    } else {
                        compressedBody.append(currentHex);
                    }
                    line.setLength(0);
                    previousRow = currentHex;
                    fullLine = true;
                } else {
                    // The same digit extends the run, and continue skips the count reset below.
                    if (lastChar == originalHex.charAt(i)) {
                        count++;
                        continue;
                    } else if (count > 20) {
                        int multipleOf20 = (count / 20) * 20;
                        int restOf20 = count % 20;
                        // 380 is the largest letter, and counts in a row add up.
                        for (; multipleOf20 > 380; multipleOf20 -= 380) {
                            line.append(charVal(380));
                        }
                        line.append(charVal(multipleOf20));
                        if (restOf20 != 0) {
                            line.append(charVal(restOf20));
                        }
                        line.append(lastChar);
                    } else {
                        line.append(charVal(count));
                        line.append(lastChar);
                    }
                    // The differing digit starts the new run, which count = 1 below begins.
                    lastChar = originalHex.charAt(i);
                }
                count = 1;
            }
        }
        return compressedBody.toString();
    }

    /**
     * Letters are read as counts that add up until a digit, and rows of rowLen digits are written,
     * each ended by '\n'. ',' and '!' pad the current row to rowLen with '0' or 'F', and ':'
     * repeats the last full row.
     */
    public static CharSequence unCompressHex(int bytesPerRow, String compressHex) {
        StringBuilder uncompressedHex = new StringBuilder();

        int rowLen = bytesPerRow * 2;
        StringBuilder line = new StringBuilder(rowLen);
        String lastLine = null;
        boolean endOfLine = false;

        // This is the running count for the next digit; "hK" adds 40 and 5 to give 45.
        int continuousCaractere = 0;
        for (int i = 0; i < compressHex.length(); i++) {

            char currentCaractere = compressHex.charAt(i);

            int multiplicar = intVal(currentCaractere);
            if (multiplicar > 0) {
                // repeat counts accumulate until the character they apply to
                continuousCaractere += multiplicar;
                continue;
            } else if (currentCaractere == ',') {

                int currentLineLength = line.length();
                // On an empty row this yields a full row of zeros, matching how compressHex writes
                // an all-zero row.
                for (int j = currentLineLength; j < rowLen; j++) {
                    line.append('0');
                }
                endOfLine = true;
            } else if (currentCaractere == '!') {

                int currentLineLengthFF = line.length();
                for (int j = currentLineLengthFF; j < rowLen; j++) {
                    line.append('F');
                }
                endOfLine = true;
            } else if (currentCaractere == ':') {
                uncompressedHex.append(lastLine);
                uncompressedHex.append('\n');
            } else {

                // A digit with no count before it stands for one copy.
                if (continuousCaractere == 0) {
                    continuousCaractere = 1;
                }
                for (int j = 1; j <= continuousCaractere; j++) {
                    line.append(currentCaractere);

                    // A row is emitted as soon as it reaches rowLen, so one run may fill several
                    // rows.
                    if (line.length() >= rowLen) {
                        String lineString = line.toString();
                        line.setLength(0);
                        lastLine = lineString;
                        uncompressedHex.append(lineString);
                        uncompressedHex.append('\n');
                    }
                }
            }
            if (endOfLine) {
                String lineS = line.toString();
                line.setLength(0);
                lastLine = lineS;
                uncompressedHex.append(lineS);
                uncompressedHex.append('\n');
                endOfLine = false;
            }
            // This is reached after every non-count character, so a count placed before ',', '!'
            // or ':' is dropped.
            continuousCaractere = 0;
        }
        return uncompressedHex;
    }

}
