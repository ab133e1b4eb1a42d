package com.syvivia.kiosk

import android.app.AlarmManager
import com.syvivia.MainActivity
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlarmTest : HostTest() {
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  /** Alarma a la hora de ahora + [hours] (truncada al minuto), y esa hora en ms. */
  private fun alarm(id: String, hours: Int, repeat: Boolean, enabled: Boolean = true): Pair<JSONObject, Long> {
    val at = Calendar.getInstance().apply {
      add(Calendar.HOUR_OF_DAY, hours)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    val days = if (repeat) JSONArray().put(at.get(Calendar.DAY_OF_WEEK) - 1) else JSONArray()
    val json = JSONObject().put("id", id).put("hour", at.get(Calendar.HOUR_OF_DAY))
      .put("minute", at.get(Calendar.MINUTE)).put("days", days).put("enabled", enabled)
    return json to at.timeInMillis
  }

  private fun set(vararg list: JSONObject) = call { module.setAlarms(JSONArray(list.toList()).toString(), it) }

  private fun fireNext() {
    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    idle()
  }

  @Test
  fun firstDueAlarmRingsStopsAndSnoozes() {
    val (weekday, weekdayAt) = alarm("lunes", 2, repeat = true)
    val (once, onceAt) = alarm("una", -1, repeat = false)
    assertEquals(true, set(once, weekday))
    assertEquals(weekdayAt, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    // Si sonara la de una vez, pasada hoy, sería mañana a su hora.
    set(once)
    assertEquals(onceAt + 24 * 3600_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    set(once, weekday)
    fireNext()
    assertEquals("lunes", call { module.getRingingAlarm(it) })
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    module.snoozeAlarm(5)
    assertNull(call { module.getRingingAlarm(it) })
    val snoozed = alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()
    assertTrue(snoozed in 299_000L..300_000L)
    fireNext()
    assertEquals("lunes", call { module.getRingingAlarm(it) })
    module.stopAlarm()
    assertNull(call { module.getRingingAlarm(it) })
    assertEquals(weekdayAt, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
  }

  @Test
  fun oneOffRingsOnceAndDisabledNever() {
    set(alarm("una", 3, repeat = false).first, alarm("apagada", 1, repeat = true, enabled = false).first)
    fireNext()
    assertEquals("una", call { module.getRingingAlarm(it) })
    module.stopAlarm()
    assertNull(alarms.peekNextScheduledAlarm())
  }
}
