/*
 * Pairs an Action with a calendar name and, for create and update, the calendar itself, packed as
 * a ProtoCalendar.Command. Unlike the other commands here, toProto always writes the change group,
 * action and name, and fromProto reads them without checking whether they are present.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates, deletes or refreshes a calendar. Create and update carry the calendar; delete
 * and refresh need only its name (Calendar.ALL_CALENDARS refreshes every calendar).
 */
public class CalendarCommand extends AbstractCommandMessage<CalendarCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarCommand".hashCode();

	public enum Action {
		CREATE, UPDATE, DELETE, REFRESH;

		private static final EnumMap<Action, ProtoCalendar.Command.Action> actionMap = new EnumMap<>(Action.class,
				ProtoCalendar.Command.Action.class);

		public static Action fromProto(ProtoCalendar.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoCalendar.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private Action action;
	private Name name;
	private Calendar calendar;

	private CalendarCommand() {
	}

	/**
	 * Takes the name from the calendar, so the calendar must not be null.
	 */
	public CalendarCommand(Calendar calendar, Action action) {
		this.calendar = calendar;
		this.name = calendar.getName();
		this.action = action;
	}

	/**
	 * Leaves the calendar null, which is enough for actions that need only the name.
	 */
	public CalendarCommand(Name name, Action action) {
		this.name = name;
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public Name getName() {
		return name;
	}

	/**
	 * @return the calendar, null when the command was made from a name
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoCalendar.Command.Builder toProto() {
		ProtoCalendar.Command.Builder builder = ProtoCalendar.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// Written even when zero, so the wire always carries a change group.
		builder.setChangeGroup(changeGroup);
		// Action and name must be set: a null one makes toProto throw NullPointerException.
		builder.setAction(action.toProto());
		builder.setName(name.toProto());
		if (calendar != null)
			builder.setCalendar(calendar.toProto());
		return builder;
	}

	@Override
	public CalendarCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCalendar.Command proto = ProtoCalendar.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		action = Action.fromProto(proto.getAction());
		name = new Name(proto.getName());
		// The calendar is the only field read conditionally; without it the command decodes with a
		// null calendar, as one made from a name would have.
		calendar = proto.hasCalendar() ? new Calendar().fromProto(proto.getCalendar().toByteArray()) : null;
		return this;
	}

}
