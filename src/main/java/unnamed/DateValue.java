package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

/**
   Represent date and time
 */
public final class DateValue {
    public Calendar calendar = Calendar.getInstance();

    /**
       Constructor.
       <p>
       @param record fields as written by toRecord
     */
    public DateValue(WidgetList record) {
	// Fills the fields in place over the calendar already created, so any field the record does
	// not name keeps the current time's value.
	restore(record);
    }
    public final void restore(WidgetList record) {
	// Fields are read by position in the order toRecord writes them; a shorter record or a
	// different element type at an index throws here.
	calendar.set(calendar.YEAR, ((IntValue)record.get(0)).value);
	// MONTH is the zero-based Calendar value, as toRecord stores it, so January is 0, not 1.
	calendar.set(calendar.MONTH, ((IntValue)record.get(1)).value);
	calendar.set(calendar.DATE, ((IntValue)record.get(2)).value);
	
	calendar.set(calendar.HOUR_OF_DAY, ((IntValue)record.get(3)).value);
	calendar.set(calendar.MINUTE, ((IntValue)record.get(4)).value);
	calendar.set(calendar.SECOND, ((IntValue)record.get(5)).value);
	calendar.set(calendar.MILLISECOND, ((IntValue)record.get(6)).value);
	// The zone is set after the fields, so the stored clock fields are taken in the calendar's
	// zone at that moment, not in the recorded zone.
	calendar.setTimeZone(TimeZone.getTimeZone(((TextValue)record.get(7)).value));
    }	
    public final WidgetList toRecord() {
	// Layout: year, month (0-11), date, hour (0-23), minute, second, millisecond, zone ID; restore
	// reads the same eight positions.
	WidgetList record = new WidgetList();
	record.add(new IntValue(calendar.get(calendar.YEAR)));
	record.add(new IntValue(calendar.get(calendar.MONTH)));
	record.add(new IntValue(calendar.get(calendar.DATE)));
	
	record.add(new IntValue(calendar.get(calendar.HOUR_OF_DAY)));
	record.add(new IntValue(calendar.get(calendar.MINUTE)));
	record.add(new IntValue(calendar.get(calendar.SECOND)));
	record.add(new IntValue(calendar.get(calendar.MILLISECOND)));
		
	// The zone travels as its ID text, so restore can look it up again by name.
	record.add(new TextValue(calendar.getTimeZone().getID()));
	return record;
    }
    
    /**
       Constructor for the current date and time.
     */
    public DateValue() {
    }
    /**
       Name of the month (field 1) or of the day of the week (field 2).
       @return the name, or null for any other field
     */
    public final TextValue getLabel(int field) {
	// Only fields 1 and 2 produce a name; the names are fixed English whatever the locale.
	TextValue value = null;
	if (field == 1) {
	    switch(calendar.get(calendar.MONTH)) {
	    case Calendar.JANUARY:
		value = new TextValue("January");break;
	    case Calendar.FEBRUARY:
		value = new TextValue("February");break;
	    case Calendar.MARCH:
		value = new TextValue("March");break;
	    case Calendar.APRIL:
		value = new TextValue("April");break;
	    case Calendar.MAY:
		value = new TextValue("May");break;
	    case Calendar.JUNE:
		value = new TextValue("June");break;
	    case Calendar.JULY:
		value = new TextValue("July");break;
	    case Calendar.AUGUST:
		value = new TextValue("August");break;
	    case Calendar.SEPTEMBER:
		value = new TextValue("September");break;
	    case Calendar.OCTOBER:
		value = new TextValue("October");break;
	    case Calendar.NOVEMBER:
		value = new TextValue("November");break;
	    case Calendar.DECEMBER:
		value = new TextValue("December");break;	    	    	    	    	    	    	    	    	    	    
	    }
	}else if (field == 2) {
	    // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7) in Calendar.
	    switch(calendar.get(calendar.DAY_OF_WEEK)) {	
	    case Calendar.SUNDAY:
		value = new TextValue("Sunday");break;
	    case Calendar.MONDAY:
		value = new TextValue("Monday");break;
	    case Calendar.TUESDAY:
		value = new TextValue("Tuesday");break;
	    case Calendar.WEDNESDAY:
		value = new TextValue("Wednesday");break;
	    case Calendar.THURSDAY:
		value = new TextValue("Thursday");break;
	    case Calendar.FRIDAY:
		value = new TextValue("Friday");break;
	    case Calendar.SATURDAY:
		value = new TextValue("Saturday");break;   
	    }
	}else {
	    value = null;
	}
	return value;
    }
    /**
       Compare another DateValue to this one.
       
       @param date    DateValue to compare against
       @return int -1 if this is earlier, 0 if later, 1 if equal
    */
    public final int compareTo(DateValue date) {
	// The return values here do not follow the usual compareTo meaning: a later date gives 0 and
	// an equal one gives 1, so callers must test for exactly these codes.
	if(calendar.before(date.calendar)) return -1;
	else if(calendar.after(date.calendar)) return 0;
	else return 1;
    }
    
    /**
       Convert to a string.
       <p>
       @return text value
     */
    public final TextValue toText() {
	// Uses Date.toString, so the text is in the JVM default zone and format, not the calendar's
	// zone.
	return new TextValue(calendar.getTime().toString());
    }
}
