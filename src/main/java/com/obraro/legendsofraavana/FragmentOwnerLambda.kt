/*
 * Returns the same fragment it was built with on every call.
 */
package com.obraro.legendsofraavana

import androidx.fragment.app.Fragment

private class FragmentOwnerLambda(private val fragment: Fragment) : Function0<Fragment> {

    override fun invoke(): Fragment = fragment

}
