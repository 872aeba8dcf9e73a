/*
 * Tests the upload checker. A file passes only when its extension is listed and its content type
 * is one that belongs to that same extension. The list is either the general one or, when a type
 * such as image is named, that type's own list.
 */
package com.dorretia.mmbdf.service.uploadcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.uploadcheck.api.IUploadCheck;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class DefaultUploadCheckTest {

    private final IUploadCheck check = SecurityAPI.uploadChecker();

    @Test
    void extensionAndContentTypeMustBothBeAllowed() {
        // Extension matching ignores case, so Photo.JPG passes as jpg.
        assertTrue(check.check(new MockMultipartFile("f", "Photo.JPG", "image/jpeg", new byte[] { 1 })));
        assertTrue(check.check("report.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertFalse(check.check("run.exe", "image/jpeg"), "extension not listed");
        assertFalse(check.check("photo.jpg", "text/html"), "content type of no listed extension");
        // image/jpeg is allowed for jpg but not for png, so content types are matched per
        // extension rather than against one shared set.
        assertFalse(check.check("photo.png", "image/jpeg"), "content type of another listed extension");
        // An empty name or a null content type gives false; no exception is thrown.
        assertFalse(check.check("", "image/jpeg"));
        assertFalse(check.check("photo.jpg", null));
    }

    @Test
    void anExpectedTypeUsesItsOwnExtensionList() {
        assertTrue(check.check(new MockMultipartFile("f", "a.png", "image/png", new byte[] { 1 }), "image"));
        assertFalse(check.check("a.pdf", "application/pdf", "image"));
        assertFalse(check.check("a.gif", "image/png", "image"), "content type of another extension of the type");
        // A type with no list of its own rejects every file.
        assertFalse(check.check("a.png", "image/png", "video"), "no list for this type");
        assertFalse(check.check((org.springframework.web.multipart.MultipartFile) null, "image"));
    }
}
