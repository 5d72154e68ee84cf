/*
 * Exercises DBHelper under Robolectric by writing rows three ways and reading them back. CSV lines
 * go in through putLine, JSON objects through the saveServer methods, and country lists through
 * saveListCountry and saveCountrySuperVip. The results are read through the random-server getters,
 * uniqueCountries and the two count methods. The helpers derive every long name as "Name <code>",
 * so each assertion can predict the stored columns. Each test relies on starting with empty
 * tables.
 */
package com.renveto.easyvpnfree.database

import com.renveto.easyvpnfree.model.Country
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {
    private val db = DBHelper(RuntimeEnvironment.getApplication())

    /**
     * A 15-field row in the column order of the header fed in the first test: host, IP, three
     * numbers, long name, code, four numbers, log type, operator, an empty message and the config
     * data last.
     */
    private fun row(host: String, code: String) = "$host,198.51.100.1,1,2,3,Name $code,$code,4,5,6,7,log,op,,Y29uZmln"
    /**
     * Sets only the host, the two country names and the config data, with no IP key, so the
     * JSON-saved servers are checked on these fields alone.
     */
    private fun json(host: String, code: String) = JSONObject().put("HostName", host)
            .put("CountryLong", "Name $code").put("CountryShort", code).put("OpenVPN_ConfigData_Base64", "Y29uZmln")
    /**
     * The long name follows the same "Name <code>" pattern as row and json, so a Country built
     * here matches what those helpers stored.
     */
    private fun c(code: String) = Country("Name $code", code, 0L)

    @Test
    fun putLineStoresOnlyServerRowsWithTheirCountry() {
        // A section marker, the header, a row with only seven fields and a bare asterisk; none of
        // them may produce a server or a country.
        db.putLine("*vpn_servers")
        db.putLine("#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64")
        db.putLine("broken,198.51.100.2,1,2,3,Name JP,JP")
        db.putLine("*")
        // Summing both counts checks the two tables at once: the sum is 0 only if neither table
        // got a row.
        assertEquals(0L, db.serverCount() + db.countryCount())
        // One full row must yield exactly one server, whose fields come from its columns, and one
        // country built from its code and long name.
        db.putLine(row("jp1", "JP"))
        val s = db.randomServer
        assertEquals(listOf("jp1", "198.51.100.1", "Name JP", "JP", "Y29uZmln"),
                listOf(s.hostName, s.ip, s.countryLong, s.countryShort, s.configData))
        assertEquals(listOf("JP Name JP"), db.uniqueCountries.map { "${it.countryCode} ${it.countryName}" })
        assertEquals(1L, db.serverCount())
    }

    @Test
    fun eachGroupPicksAtRandomFromItsOwnServersOrNull() {
        // The elvis chain is null only if every getter returns null, so all five groups must start
        // empty.
        assertNull(db.randomServer ?: db.randomServerLocalBackup ?: db.getRandomServerFromCountry(c("JP"))
                ?: db.getRandomServerFromCountryVip2(c("JP")) ?: db.getRandomServerFromCountrySuperVip(c("JP")))
        db.saveServer(json("n1", "JP"))
        db.saveServer(json("n2", "JP"))
        db.saveServerLocalBackup(json("b", "US"))
        db.saveServerVip(json("v", "DE"))
        db.saveServerSuperVip(json("s", "GB"))
        // With two rows, the chance that forty draws all land on the same one is 2 in 2^40. The
        // set therefore shows that the pick varies, and that it never returns the backup, VIP or
        // super VIP rows.
        assertEquals(setOf("n1", "n2"), (1..40).map { db.randomServer.hostName }.toSet())
        assertEquals(setOf("n1", "n2"), (1..40).map { db.getRandomServerFromCountry(c("JP")).hostName }.toSet())
        // The backup table holds only the US server, so its one row must come back with its config
        // data.
        assertEquals("b Y29uZmln", db.randomServerLocalBackup.let { "${it.hostName} ${it.configData}" })
        assertEquals("v", db.getRandomServerFromCountryVip2(c("DE")).hostName)
        assertEquals("s", db.getRandomServerFromCountrySuperVip(c("GB")).hostName)
        // Each group answers only for countries saved into that group: US lies only in the backup
        // table, JP only in the normal one, and DE only among VIP.
        assertNull(db.getRandomServerFromCountry(c("US")) ?: db.getRandomServerFromCountryVip2(c("JP"))
                ?: db.getRandomServerFromCountrySuperVip(c("DE")))
    }

    @Test
    fun uniqueCountriesListsEachCodeOnceAndSuperVipWithScoreMinus54() {
        // Two servers for JP must still give a single JP entry in uniqueCountries.
        db.putLine(row("jp1", "JP"))
        db.putLine(row("jp2", "JP"))
        // org.json parses leniently, so the unquoted keys and single quotes are accepted.
        db.saveListCountry(JSONArray("[{name:'Name JP',code:'JP'},{name:'Name DE',code:'DE'}]"))
        // A null list must be accepted without throwing and without adding anything.
        db.saveListCountry(null)
        // DE is saved both as a listed country and as super VIP, yet it must appear once, with
        // -54. SG exists only as super VIP, and JP keeps score 0.
        db.saveCountrySuperVip("Name DE", "DE")
        db.saveCountrySuperVip("Name SG", "SG")
        // The list is sorted before comparing, so the order uniqueCountries returns does not
        // matter.
        assertEquals(listOf("DE Name DE -54", "JP Name JP 0", "SG Name SG -54"),
                db.uniqueCountries.map { "${it.countryCode} ${it.countryName} ${it.score}" }.sorted())
    }

    @Test
    fun clearingEmptiesOneTableEach() {
        db.putLine(row("jp1", "JP"))
        db.saveServerLocalBackup(json("b", "US"))
        // clearListCountry drops the countries but leaves the normal server and the backup server.
        // serverCount therefore reads 2, which shows that it counts the backup table too.
        db.clearListCountry()
        assertEquals(listOf(0L, 2L), listOf(db.countryCount(), db.serverCount()))
        // clearListServer empties the backup table as well, since the backup getter returns null
        // afterwards.
        db.clearListServer()
        assertEquals(0L, db.serverCount())
        assertNull(db.randomServerLocalBackup)
    }
}
