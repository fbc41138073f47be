// Stand-in for Glide's (obfuscated) module interface, not served in this form: Glide calls
// a(builder) on each module registered in the manifest.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2
{
	void a(f_2 builder);
}
