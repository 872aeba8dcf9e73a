/*
 * Contract for producing a captcha image together with its text.
 */
package com.dorretia.mmbdf.service.verifycode.api;

import com.dorretia.mmbdf.service.verifycode.entity.VerificationCode;

public interface IVerifyCodeGenerator {
	public VerificationCode createImage();
}
