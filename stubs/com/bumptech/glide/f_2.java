// Stand-in for Glide's (obfuscated) builder, not served in this form: the one field that the
// app's Glide module sets, the decode format.
package com.bumptech.glide;

public class f_2
{
	public com.bumptech.glide.load.a_2 g;
}
