/*
 * Wraps single Android platform calls in static methods that build an object, read a property, set
 * a field or forward an autofill callback on Flutter or Material views. @JvmStatic lets Java
 * callers reach each one as a plain static method on ApiCompat. None of these wrappers checks the
 * running SDK level, so callers must guard each call themselves.
 */
package com.google.firebase

import android.media.ImageReader
import android.security.keystore.KeyGenParameterSpec
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import com.google.android.material.textfield.TextInputLayout
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView

object ApiCompat {
    @JvmStatic
    fun newImageReaderBuilder(width: Int, height: Int): ImageReader.Builder = ImageReader.Builder(width, height)

    @JvmStatic
    fun newKeyGenParameterSpecBuilder(
        alias: String,
        purposes: Int,
    ): KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(alias, purposes)

    @JvmStatic
    fun getRootWindowInsets(view: FlutterView): WindowInsets? = view.rootWindowInsets

    @JvmStatic
    fun getOnBackInvokedDispatcher(activity: FlutterActivity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int,
    ) {
        // Only writes the field; it takes effect once these params are applied to a window.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun setImportantForAutofill(
        view: FlutterView,
        autofill: Int,
    ) {
        view.importantForAutofill = autofill
    }

    @JvmStatic
    fun provideAutofillStructure(
        textInputLayout: TextInputLayout,
        structure: ViewStructure,
        flags: Int,
    ) {
        // Forwards straight to TextInputLayout's own override with the caller's flags unchanged.
        textInputLayout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun provideAutofillVirtualStructure(
        textInputLayout: TextInputLayout,
        structure: ViewStructure,
        flags: Int,
    ) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
    }

    // Empty stubs; each is a separate entry point.
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun ignore() {}

    @JvmStatic
    fun skip() {}
}
