package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConversionControllerTest {

    /** Reads the shipped Mapping folder, which the build lays out under the test's working folder. */
    @Test
    void convertsThroughTheShippedTable() throws Exception {
        ConversionController cc = new ConversionController();
        // the two ligatures' +second rows, an unmapped '!' copied and the newline dropped
        assertEquals("\u0EAB\u0E99\u0EAB\u0EA1!", cc.conversion("\u00FC\u00FD!\n", 1));
        // each assigned Lao character from U+0E81 to U+0ED9 stands at its Thai counterpart's TIS-620 code
        for (char code = 0xA1; code <= 0xF9; code++) {
            char lao = (char) (code + 0x0DE0);
            boolean assigned = Character.isDefined(lao) || lao == '\u0ECE'; // YAMAKKAN came in Unicode 15
            assertEquals(String.valueOf(assigned ? lao : code), cc.conversion(String.valueOf(code), 1),
                    Integer.toHexString(code));
        }
    }

    @Test
    void withoutTheMappingFolderConversionFailsAsIOException() throws Exception {
        Path mapping = Path.of("C:/Program Files/Lao OpenOffice Plugin/Mapping");
        Path away = Files.move(mapping, mapping.resolveSibling("Mapping.away"));
        try {
            ConversionController cc = new ConversionController();
            assertThrows(IOException.class, () -> cc.conversion("\u00FC", 1));
        } finally {
            Files.move(away, mapping);
        }
    }
}
