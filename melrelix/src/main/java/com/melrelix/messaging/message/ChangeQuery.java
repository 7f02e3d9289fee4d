package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoChange;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists changes: the commits since a time, one commit by its change id, or the changes of one
 * stored object of a given type.
 */
public class ChangeQuery extends AbstractCommandMessage<ChangeQuery> {

	/**
	 * The tag is shared with other query messages; MESSAGE_TYPE is what tells them apart.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ChangeQuery".hashCode();

	/**
	 * The kind of stored object whose changes are listed; COMMIT lists whole commits.
	 */
	public enum Type {
		ACLS, CALENDAR, CONFIG, JOB, PROPERTIES, COMMIT;

		private static final EnumMap<Type, ProtoChange.Query.Type> typeMap = new EnumMap<>(Type.class,
				ProtoChange.Query.Type.class);

		public static Type fromProto(ProtoChange.Query.Type type) {
			return typeMap.getA(type);
		}

		public ProtoChange.Query.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private Type type = Type.COMMIT;
	/**
	 * -1 marks a query that does not list by time.
	 */
	private long since = -1;
	private String changeId;
	private Name name;

	private ChangeQuery() {
	}

	/**
	 * Lists the commits made since a time.
	 *
	 * @param since epoch seconds
	 */
	public ChangeQuery(long since) {
		// Epoch seconds, while Change timestamps are epoch milliseconds.
		this.since = since;
	}

	/**
	 * Shows one commit.
	 *
	 * @param changeId change id, "0" for the latest
	 */
	public ChangeQuery(String changeId) {
		// The id is not checked here; Change.isChangeId describes the accepted forms.
		this.changeId = changeId;
	}

	/**
	 * Lists the changes of one stored object.
	 *
	 * @param name persist name of the object
	 * @param type kind of object
	 */
	public ChangeQuery(Name name, Type type) {
		this.name = name;
		// The other constructors leave the type at COMMIT.
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return epoch seconds, -1 when not listing by time
	 */
	public long getSince() {
		return since;
	}

	public String getChangeId() {
		return changeId;
	}

	public Name getName() {
		return name;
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
	public ProtoChange.Query.Builder toProto() {
		ProtoChange.Query.Builder builder = ProtoChange.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// The group is left out when 0; reading it back then gives 0 again, so the result is the
		// same.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		builder.setType(type.toProto());
		// Always written, including -1, so the receiver can tell that no time was given.
		builder.setSince(since);
		if (changeId != null)
			builder.setChangeId(changeId);
		if (name != null)
			builder.setName(name.toProto());
		return builder;
	}

	@Override
	public ChangeQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoChange.Query proto = ProtoChange.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// No presence check; an absent type maps from the proto default.
		type = Type.fromProto(proto.getType());
		since = proto.getSince();
		changeId = proto.hasChangeId() ? proto.getChangeId() : null;
		name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ChangeQuery.Response".hashCode();

		private Result result = new Result();
		private Type type = Type.COMMIT;
		private List<Change> changes = new ArrayList<>();

		public Response() {
		}

		public Response(ChangeQuery query) {
			// The type goes back with the reply, so the caller knows how to show the changes.
			this.type = query.type;
		}

		public Type getType() {
			return type;
		}

		public Response addChanges(Collection<Change> changes) {
			// Appends to the changes already there. A null collection throws.
			this.changes.addAll(changes);
			return this;
		}

		public List<Change> getChanges() {
			return changes;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		@Override
		public boolean isEmpty() {
			return changes.isEmpty();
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
		public ProtoChange.QueryResponse.Builder toProto() {
			ProtoChange.QueryResponse.Builder builder = ProtoChange.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setType(type.toProto());
			for (Change change : changes) {
				builder.addChanges(change.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoChange.QueryResponse proto = ProtoChange.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			type = Type.fromProto(proto.getType());
			// Cleared first, so a reused response holds only the parsed changes.
			changes.clear();
			for (ProtoChange.Change change : proto.getChangesList()) {
				changes.add(new Change().fromProto(change.toByteArray()));
			}
			return this;
		}
	}
}
