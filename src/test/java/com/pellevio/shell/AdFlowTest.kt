package com.pellevio.shell

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFlowTest {
    private val pause = """{"e":"pause","x":0,"y":40,"w":320,"h":180,"d":100,"t":10}"""

    @Test
    fun aPauseShowsTheCardAfterTheDelayUnlessPlayCancelsIt() {
        val s = Shell()
        s.event(pause)
        s.event("""{"e":"play"}""")
        s.idle(3_000)
        assertNull(s.find("广告位招商"))
        assertEquals(0, prefs("ads").getInt("dc", 0))

        s.event(pause)
        s.idle(2_500)
        assertEquals(1, prefs("ads").getInt("dc", 0))
        (s.find("广告位招商")!!.parent as View).performClick()
        assertEquals("https://github.com/", s.startedUrl())
    }
}
