/*
 * Asks about the configured service of one Service.Type and carries back its name, description and
 * connection state. The static typeMap translates Service.Type to the protobuf enum and back, and
 * ServiceCommand uses it too. The query always writes its type and change group. The Response
 * copies what it needs from a Service when it is built, or keeps empty strings and 0 when the
 * service is null, so it can serialise without one. Both fromProto methods read fields without
 * presence checks and overwrite the receiving instance.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.Service;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoService;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks the servers about the service of a type (user or status service): its name, description
 * and connection state.
 */
public class ServiceQuery extends AbstractCommandMessage<ServiceQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ServiceQuery".hashCode();

	/**
	 * Package-private so that ServiceCommand encodes types with the same mapping. getB turns a
	 * Service.Type into the protobuf type and getA does the reverse.
	 */
	static final EnumMap<Service.Type, ProtoService.Type> typeMap =
			new EnumMap<>(Service.Type.class, ProtoService.Type.class);

	private Service.Type type;

	private ServiceQuery() {
	}

	public ServiceQuery(Service.Type type) {
		this.type = type;
	}

	public Service.Type getType() {
		return type;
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
	public ProtoService.Query.Builder toProto() {
		ProtoService.Query.Builder builder = ProtoService.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// Always written, 0 included, unlike the query messages that leave out a zero change
		// group.
		builder.setChangeGroup(changeGroup);
		builder.setType(typeMap.getB(type));
		return builder;
	}

	@Override
	public ServiceQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoService.Query proto = ProtoService.Query.parseFrom(data);
		// With no hasClientId check, an absent client id decodes to the protobuf default and not
		// to null.
		clientId = proto.getClientId();
		changeGroup = proto.getChangeGroup();
		type = typeMap.getA(proto.getType());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ServiceQuery.Response".hashCode();

		/**
		 * The defaults of empty strings and 0 are what a response carries when no service is
		 * configured.
		 */
		private Result result = new Result();
		private Service.Type type;
		private String name = "";
		private String description = "";
		private long connected = 0;
		private String message = "";

		private Response() {
		}

		/**
		 * @param query The query answered
		 * @param service The service of the query's type, null if none is configured
		 */
		public Response(ServiceQuery query, Service service) {
			// The type comes from the query, so the response names the type that was asked about
			// even when service is null.
			type = query.type;
			// With no service, name, description, connected and message keep their defaults, so
			// isConnected gives false.
			if (service != null) {
				name = service.getServiceName();
				description = service.getServiceDescription();
				connected = service.getConnected();
				message = service.getConnectionMessage();
			}
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public Service.Type getType() {
			return type;
		}

		/**
		 * @return the service name, empty if no service is configured
		 */
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public boolean isConnected() {
			// Any positive timestamp counts as connected. For example, 0 gives false and 1700
			// gives true.
			return connected > 0;
		}

		/**
		 * @return when the service connected (epoch milliseconds), 0 while not connected
		 */
		public long getConnected() {
			return connected;
		}

		/**
		 * @return why the service is not connected yet, empty once connected
		 */
		public String getMessage() {
			return message;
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
		public ProtoService.QueryResponse.Builder toProto() {
			ProtoService.QueryResponse.Builder builder = ProtoService.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			// type must be set, because it is converted without a null check.
			builder.setType(typeMap.getB(type));
			// A Service getter could have put null into these fields, and a protobuf setter is not
			// given null, so null fields are left out.
			if (name != null)
				builder.setName(name);
			if (description != null)
				builder.setDescription(description);
			builder.setConnected(connected);
			if (message != null)
				builder.setMessage(message);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoService.QueryResponse proto = ProtoService.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			type = typeMap.getA(proto.getType());
			// With no presence checks, absent strings decode as empty and an absent connected time
			// decodes as 0, which matches the defaults used when no service is configured.
			name = proto.getName();
			description = proto.getDescription();
			connected = proto.getConnected();
			message = proto.getMessage();
			return this;
		}

	}

}
