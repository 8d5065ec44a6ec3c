/*
 * Stand-in for AndroidX's AppCompatImageButton, which no registry here serves: the framework's
 * ImageButton, with the constructors that code and layouts use.
 */
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

open class AppCompatImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageButton(context, attrs)
