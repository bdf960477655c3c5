/*
 * Checks that Sec's exported strings reopen and check passwords by salted hash, and that Sec,
 * Sec.dec and Seal reject foreign, cut or altered data.
 */
package com.fenrovex.m500;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecTest {
    @Test public void exportedStringOpensAndItsHashChecksThePassword() throws Exception {
        String s = Sec.export("h.example", "token", "pw");
        assertTrue(s.startsWith("TIJ1:"));
        String[] p = Sec.open(s);
        assertEquals("h.example", p[0]);
        assertEquals("token", p[1]);
        // p[2] is a base64 salt and p[3] the stored hash; only the exact password, case included,
        // reproduces it.
        assertEquals(p[3], Sec.hashPw("pw", Sec.unb64(p[2])));
        assertNotEquals(p[3], Sec.hashPw("pW", Sec.unb64(p[2])));
    }

    @Test public void lockedFormatsRejectForeignCutAndAlteredData() throws Exception {
        String s = Sec.export("h", "t", "pw");
        char last = s.charAt(10);
        // A wrong version prefix, a cut tail, one flipped character at index 10, and text that is
        // not base64 must all open to null.
        for (String bad : new String[]{"TIJ2" + s.substring(4), s.substring(0, s.length() - 6), s.substring(0, 10) + (char) (last ^ 1) + s.substring(11), "TIJ1:%%"})
            assertNull(bad, Sec.open(bad));
        String e = Sec.enc("a\0b");
        assertEquals("a\0b", Sec.dec(e));
        // A cut encoding decodes to an empty string rather than null.
        assertEquals("", Sec.dec(e.substring(0, e.length() - 4)));
        byte[] sealed = Seal.seal("h@u:p");
        // Flipping one bit near the end of the sealed bytes must make Seal.open fail.
        sealed[sealed.length - 2] ^= 1;
        assertNull(Seal.open(sealed));
        assertNull(Seal.open("hello".getBytes(StandardCharsets.UTF_8)));
    }
}
