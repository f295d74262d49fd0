package com.lorvitix.craigslist.activity;

/**
 * The possible subtask 
 */
enum VerificationStep {
	/** to download the image */
	DOWNLOAD_VERIFICATION_IMAGE,
	/** to get the verification code */
	GET_VERIFICATION_CODE
}
