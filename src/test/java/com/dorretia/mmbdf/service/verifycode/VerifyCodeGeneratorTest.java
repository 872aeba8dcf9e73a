/*
 * Checks the generated verification code: a 100x40 image whose text has four characters, exactly
 * two of them digits and two capital letters.
 */
package com.dorretia.mmbdf.service.verifycode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.verifycode.entity.VerificationCode;

import org.junit.jupiter.api.Test;

class VerifyCodeGeneratorTest {

    @Test
    void theImageShowsTwoLettersAndTwoDigits() {
        VerificationCode code = SecurityAPI.verifyCode().createImage();
        assertEquals(100, code.getImage().getWidth());
        assertEquals(40, code.getImage().getHeight());
        String text = code.getVerification();
        assertEquals(4, text.length());
        assertEquals(2, text.replaceAll("[^0-9]", "").length(), text);
        assertTrue(text.replaceAll("[0-9]", "").matches("[A-HJ-NP-Z]{2}"), text);
    }
}
