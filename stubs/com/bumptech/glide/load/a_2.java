// Stand-in for Glide's (obfuscated) decode format, not served in this form.
package com.bumptech.glide.load;

public enum a_2
{
	PREFER_ARGB_8888
}
