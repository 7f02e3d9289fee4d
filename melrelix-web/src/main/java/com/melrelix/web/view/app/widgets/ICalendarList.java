/*
 * A list of ICalendar values whose duplicate replaces each element with what
 * MessageSerializer.duplicate returns for it, while the copy constructor copies the references
 * only.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Duplicatable;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.calendar.ICalendar;

import java.util.ArrayList;

public class ICalendarList extends ArrayList<ICalendar>
implements Duplicatable<ICalendarList> {
	public ICalendarList() {
	}
	public ICalendarList(ICalendarList icalendars) {
		super(icalendars);
	}
	@Override
	public ICalendarList duplicate() {
		MessageSerializer serializer = new MessageSerializer();
		ICalendarList copy = new ICalendarList();
		for (ICalendar icalendar : this) {
			copy.add((ICalendar) serializer.duplicate(icalendar));
		}
		return copy;
	}
}
