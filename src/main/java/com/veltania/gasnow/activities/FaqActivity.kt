/*
 * Shows one FAQ entry chosen by the integer "id" extra: the question as plain text and the answer
 * as HTML in a WebView created at runtime. In night mode, a style block is inserted before the
 * body tag so link and body text colors suit a dark background. Links that ask for a new window
 * are handed to an external ACTION_VIEW intent. Back simply closes; the close button closes with
 * Consts.FAGS_RESULT_CODE.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity

class FaqActivity : AppCompatActivity() {

    private lateinit var _analytics: Analytics

    private fun closeFaq(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun finishFaqWithResult(view: View) {
        setResult(Consts.FAGS_RESULT_CODE)
        closeFaq(view)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.faq_activity)
        _analytics = Analytics(this, Analytics.Screen.FAQ)

        // Defaults to 0 when the extra is absent; if no FAQ has that idNumber, the question and
        // answer stay empty.
        val faqId = intent.getIntExtra("id", 0)

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { view ->
            closeFaq(view)
        }

        val closeButton = findViewById<View>(R.id.close_button)
        // Close sets FAGS_RESULT_CODE before finishing; back finishes with no result set.
        closeButton.setOnClickListener { view -> finishFaqWithResult(view) }

        val webViewLayout = findViewById<ViewGroup>(R.id.web_view_layout)
        val webView = WebView(this)
        // Multiple-window support must be on for onCreateWindow below to be called at all.
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = object : WebChromeClient() {
            // Links that would open a new window are shown in an external viewer instead
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // The URL is taken from the WebView's hit-test result, e.g. a tapped link's href;
                // resultMsg is never sent, so no new WebView window is created.
                val url = view.hitTestResult.extra
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                // false tells the WebView that no new window was created.
                return false
            }
        }
        // Color 0 is fully transparent, so the layout behind the WebView shows through.
        webView.setBackgroundColor(0)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webViewLayout.addView(
            webView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // find returns the first match, so with duplicate idNumbers only the first entry is shown.
        val faq = ApplicationSettings.faqs.find { f -> f.idNumber == faqId }
        if (faq != null) {
            val questionText = findViewById<TextView>(R.id.question_text)
            questionText.text = faq.question
            // A null answer leaves the WebView empty while the question is still shown.
            if (faq.answer != null) {
                var faqAnswer = faq.answer
                // Masking uiMode isolates the night bits; the check is true only when the dark
                // theme is active.
                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    // With ignoreCase true, <BODY> also matches and every occurrence gets the
                    // style; an answer with no body tag gets no style and keeps the default
                    // colors.
                    faqAnswer = faqAnswer!!.replace(
                        "<body>",
                        "<head><style>a:link { color: DodgerBlue; } body { color: White; }</style></head><body>",
                        true
                    )
                }
                // No base URL or history URL is given; the content is declared as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, faqAnswer!!, "text/html", "UTF-8", null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        _analytics.setScreen(Analytics.Screen.FAQ)
    }
}
