package com.torredor.cemrenderer.lib

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torredor.cemrenderer.lib.databinding.FragmentCemRendererBinding
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.net.URLEncoder

/**
 * The CEM Renderer Flutter fragment.
 *
 * To create this you have some options:
 *
 * 1. `CemRendererFragment.newInstance(sessionToken, baseUrl)`
 * 2. `CemRendererFragment.newInstance(sessionToken, baseUrl, toolName, true)`
 * 3. manually, with `CemRendererFragment().apply { this.arguments = Bundle().apply { .... } }`
 *
 * In any case, this class requires a token and baseUrl to run. The former is the session token
 * obtained from the CEM server. The latter is usually `https://app.example` or similar.
 *
 * The `CemRendererFragment` can be used in multiple modes, which is dependent on whether a `toolName`
 * and `nativeErrorHandler` flags are given:
 *
 * 1. when given neither: the fragment represents the whole app with all CEM's tools including the menu
 * 2. when given just a `toolName`: the fragment represents the given tool only (no menu)
 * 3. when given a `toolName` and `nativeErrorHandler === true`: as before plus the CEM workflow is
 *    interrupted on error cases which can then be handled by the native host app. The CEM workflow can
 *    also be cancelled manually, which is indicated as a non-error result type.
 *
 * **Note:** that a `nativeErrorHandler` doesn't make sense when you're embedding the whole Flutter
 * app (i.e. without a `toolName`). That's why it's set to `false` by default.
 *
 * The result types can be received via the `onResult` callback which must either be implemented by
 * the parent fragment of this instance or by the parent activity itself. Incorrect binding while
 * `nativeErrorHandler` is set will result in a `ClassCastException`.
 *
 * **Note:** it's safe to store any fragments or resources in the `onResult` callbacks, as they will
 * be run on the main thread so there's no risk of race conditions.
 */
class CemRendererFragment : Fragment(), MethodChannel.MethodCallHandler {

    private var _viewBinder: FragmentCemRendererBinding? = null

    // This property is only valid after onCreateView.
    private val viewBinder get() = _viewBinder!!

    private var flutterFragment: FlutterFragment? = null

    private var callback: Callback? = null

    private var methodChannel: MethodChannel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Bundle.getBoolean gives false when the key is absent, so this is true only when the flag
        // was explicitly set; it is null when there are no arguments.
        val nativeErrorHandler = arguments?.getBoolean(EXTRA_NATIVE_ERROR_HANDLER)

        // The parent fragment is checked before the host context, so a parent fragment that
        // implements Callback takes precedence over the activity.
        val cb: Callback? = when {
            parentFragment is Callback -> {
                parentFragment as Callback
            }
            context is Callback -> {
                context
            }
            // Only reached when neither the parent fragment nor the context implements Callback;
            // without the flag the fragment runs with no callback.
            nativeErrorHandler == true -> {
                throw ClassCastException(
                    "$context must implement CemRendererFragment.Callback when initializing with flag `nativeErrorHandler`."
                )
            }
            else -> {
                null
            }
        }

        callback = cb

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _viewBinder = FragmentCemRendererBinding.inflate(inflater, container, false)

        return viewBinder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All values come from the Bundle written by newInstance or set by hand; a missing key
        // reads as null.
        val sessionToken = arguments?.getString(EXTRA_SESSION_TOKEN)
        val baseUrl = arguments?.getString(EXTRA_BASE_URL)
        val toolName = arguments?.getString(EXTRA_TOOL_NAME)
        val nativeErrorHandler = arguments?.getBoolean(EXTRA_NATIVE_ERROR_HANDLER) ?: false

        var req : CemRendererRequest? = null
        // Token and baseUrl are both required to build a request; toolName may stay null for
        // full-app mode.
        if (sessionToken != null && baseUrl != null) {
            req = CemRendererRequest(sessionToken, baseUrl, toolName)
        }

        // Reuses a child FlutterFragment already held by the child manager, so a second engine is
        // not created for the same container.
        var flFrag = childFragmentManager.findFragmentById(R.id.fragment_container) as FlutterFragment?
        if(flFrag == null && req != null) {

            // The request travels as a URL-encoded JSON route segment, so characters such as "/"
            // become "%2F" and spaces become "+".
            flFrag = FlutterFragment
                .withNewEngine()
                .renderMode(RenderMode.texture)
                .initialRoute("token/${URLEncoder.encode(req.toJson(), "utf-8")}")
                .build()

            // commitNow attaches flFrag synchronously, so its flutterEngine can be read by the
            // lines below.
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    flFrag
                )
                .commitNow()

            GeneratedPluginRegistrant.registerWith(flFrag.flutterEngine!!)

        }

        val engine = flFrag?.flutterEngine
        if (engine != null && methodChannel == null) {

            // The channel name must match the one used on the Dart side, or calls in either
            // direction are not delivered.
            val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            methodChannel = channel

            channel.setMethodCallHandler(this)

            // Sent only after the handler is set; false when the flag was never given.
            channel.invokeMethod(METHOD_NATIVE_ERROR_HANDLER, nativeErrorHandler)

        }

        // Stays null when no child exists and the token or baseUrl is missing; nothing is shown
        // then.
        flutterFragment = flFrag
    }


    interface Callback {
        fun onResult(result: CemRendererResult)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                if (call.method == METHOD_RESULT) {
                    // Expects the Dart side to send the result as a JSON string.
                    val resultJson: String = call.arguments as String
                    val resObj = CemRendererResult.fromJson(resultJson)
                    // With no callback bound, as in full-app mode, results are dropped.
                    callback?.onResult(resObj)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }


    companion object {
        fun newInstance(
                    sessionToken: String,
                    baseUrl: String,
                    toolName: String? = null,
                    nativeErrorHandler: Boolean = false
        ): CemRendererFragment {

            sessionToken.isBlank()
            baseUrl.isBlank()

            // Tool mode requires nativeErrorHandler; the reverse combination is allowed.
            if(toolName != null && !nativeErrorHandler) {
                throw ExceptionInInitializerError("Native error handler is mandatory when running workflow for `toolName`!")
            }

            val args = Bundle().apply {
                putString(EXTRA_SESSION_TOKEN, sessionToken)
                putString(EXTRA_BASE_URL, baseUrl)
                putString(EXTRA_TOOL_NAME, toolName)
                putBoolean(EXTRA_NATIVE_ERROR_HANDLER, nativeErrorHandler)
            }

            return CemRendererFragment().apply {
                this.arguments = args
            }
        }

        private const val TAG = "CemRendererFragment"
        private const val EXTRA_SESSION_TOKEN = "EXTRA_SESSION_TOKEN"
        private const val EXTRA_BASE_URL = "EXTRA_BASE_URL"
        private const val EXTRA_TOOL_NAME = "EXTRA_TOOL_NAME"
        private const val EXTRA_NATIVE_ERROR_HANDLER = "EXTRA_NATIVE_ERROR_HANDLER"
        private const val METHOD_RESULT = "result"
        private const val CHANNEL = "cemrenderer"
        private const val METHOD_NATIVE_ERROR_HANDLER = "nativeErrorHandler"
    }

}
