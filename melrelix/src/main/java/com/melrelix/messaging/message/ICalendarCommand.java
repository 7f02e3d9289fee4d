/*
 * Carries an iCalendar URI and an action, and converts them to and from ProtoICalendar.Command.
 * toProto copies four things into a builder: the client id (only when set), the change group, the
 * URI text and the action. fromProto parses bytes, overwrites the same fields on this object and
 * returns it. An instance made with the private constructor therefore has null fields until
 * fromProto fills them.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.NetUtils;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

/**
 * Adds, deletes or refreshes the iCalendar at a URI (ICalendar.ALL_CALENDARS refreshes every
 * iCalendar).
 */
public class ICalendarCommand extends AbstractCommandMessage<ICalendarCommand> {

	private static final String MESSAGE_TAG = "command";
	/**
	 * String.hashCode is fixed by the Java language specification, so both ends compute the same
	 * type number from this text. Changing the text changes the number.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ICalendarCommand".hashCode();

	public enum Action {
		CREATE, DELETE, REFRESH;

		/**
		 * One shared map serves both directions: getA turns a proto action into this enum, and
		 * getB does the reverse.
		 */
		private static final EnumMap<Action, ProtoICalendar.Command.Action> actionMap = new EnumMap<>(Action.class,
				ProtoICalendar.Command.Action.class);

		public static Action fromProto(ProtoICalendar.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoICalendar.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private URI uri;
	private Action action;

	private ICalendarCommand() {
	}

	public ICalendarCommand(URI uri, Action action) {
		this.uri = uri;
		this.action = action;
	}

	public URI getURI() {
		return uri;
	}

	public Action getAction() {
		return action;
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
	public ProtoICalendar.Command.Builder toProto() {
		ProtoICalendar.Command.Builder builder = ProtoICalendar.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setUri(uri.toString());
		builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public ICalendarCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoICalendar.Command proto = ProtoICalendar.Command.parseFrom(data);
		// An absent client id becomes null rather than the proto default, which matches toProto
		// leaving the id out when it is null.
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		uri = NetUtils.parseURI(proto.getUri());
		action = Action.fromProto(proto.getAction());
		return this;
	}

}
