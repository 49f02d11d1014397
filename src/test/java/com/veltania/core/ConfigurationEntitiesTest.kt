/*
 * Robolectric test of how the Application, Faq and Message types read and write through Helper.
 * Each list is parsed from text with extra members, written with Helper.getJsonString and parsed
 * again. Every field is checked only on that second copy, so a field dropped on either the read or
 * the write fails the test. The second application shows the defaults for a missing name, an
 * unknown type and no country list.
 */
package com.veltania.core

import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.Application
import com.veltania.core.entities.ApplicationType
import com.veltania.core.entities.Faq
import com.veltania.core.entities.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConfigurationEntitiesTest {

    /**
     * Reads the lists as the configuration sends them (unknown keys skipped), writes them back and
     * reads that text again: every field survives.
     */
    @Test
    fun applicationFaqAndMessageRoundTrip() {
        // The extra member holds an object with an array, which the reader must skip whole. The
        // second entry gives only an id and an unknown type number.
        val applications = Helper.getList(
            """[{"app_id":"com.sample.app","title":"Sample","image_file_name":"sample.png","application_type":1,"country_codes":["fr","**"],"extra":{"x":[1]}},
               {"app_id":"com.sample.other","application_type":99}]""", Application::class.java)!!
        // extra is an array of objects here, another shape to skip.
        val faqs = Helper.getList("""[{"id":7,"question":"Why?","answer":"<body>Because</body>","extra":[{}]}]""", Faq::class.java)!!
        // extra is null here, and use_count maps to useCount.
        val messages = Helper.getList(
            """[{"id":3,"target":2,"use_count":5,"title":"Hello","description":"News","extra":null}]""", Message::class.java)!!

        val application = Helper.getList(Helper.getJsonString(applications), Application::class.java)!!
        assertEquals(2, application.size)
        with(application[0]) {
            assertEquals("com.sample.app", appId)
            assertEquals("Sample", title)
            // The type number 1 comes back as its constant.
            assertEquals(ApplicationType.GAS_NOW, applicationType)
            // "**" is kept as a plain string, and the order of the codes is kept.
            assertArrayEquals(arrayOf("fr", "**"), countryCodes)
            assertEquals("sample.png", imageFileName)
        }
        // An unknown type falls back to NOT_DEFINED; without a name the image is named after the
        // type and language it is fetched by.
        with(application[1]) {
            assertEquals(ApplicationType.NOT_DEFINED, applicationType)
            // With an English default locale, for example, this is application_0_en.png.
            assertEquals("application_0_${Locale.getDefault().language}.png", imageFileName)
            // With no country_codes member, the array comes back empty, not null.
            assertEquals(0, countryCodes.size)
        }

        val faq = Helper.getList(Helper.getJsonString(faqs), Faq::class.java)!!.single()
        // The JSON "id" member fills idNumber.
        assertEquals(7, faq.idNumber)
        assertEquals("Why?", faq.question)
        // The HTML in the answer is kept as plain text, tags included.
        assertEquals("<body>Because</body>", faq.answer)

        val message = Helper.getList(Helper.getJsonString(messages), Message::class.java)!!.single()
        assertEquals(3, message.idNumber)
        assertEquals(2, message.target)
        assertEquals(5, message.useCount)
        assertEquals("Hello", message.title)
        assertEquals("News", message.description)
    }
}
