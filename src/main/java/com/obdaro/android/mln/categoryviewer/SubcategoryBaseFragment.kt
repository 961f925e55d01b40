/*
 * A Fragment base that makes each subclass report the SubcategoryType it shows.
 */
package com.obdaro.android.mln.categoryviewer

import android.support.v4.app.Fragment
import com.obdaro.mlndata.content.SubcategoryType

abstract class SubcategoryBaseFragment : Fragment() {
    abstract fun getSubcatType(): SubcategoryType
}
