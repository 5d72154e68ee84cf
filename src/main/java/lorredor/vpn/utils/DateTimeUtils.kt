/*
 * Formats the current time as local or GMT strings and parses local timestamps. Both formatters
 * are shared, and the GMT formatter is switched to GMT on each call before it formats.
 */
package lorredor.vpn.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateTimeUtils {
    val dateFormat:SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val dateFormatGMT:SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun currentTime():String{
        return dateFormat.format(Date())
    }
    fun currentTimeToGMTApi():String{
        var time = currentTimeToGMT().replace("-","").replace(" ","").replace(":","");
        LogUtils.d("currentTimeToGMTApi pre:" + time);
        // The last two characters are seconds in the compact yyyyMMddHHmmss form, so setting them
        // to 00 rounds down to the minute.
        time = time.substring(0, time.length -2) +"00";
        LogUtils.d("currentTimeToGMTApi after:" + time);
        return time;
    }

    fun currentTimeToGMT():String{
        dateFormatGMT.timeZone = TimeZone.getTimeZone("GMT")
        return dateFormatGMT.format(Date())
    }

    @Throws(ParseException::class)
    fun stringToTimestamp(time:String):Long{
        LogUtils.d("StartParse " + time)

        if(time.length ==0){
            return 0
        }
        return dateFormat.parse(time)!!.time
    }
}
