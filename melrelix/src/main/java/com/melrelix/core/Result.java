package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Operation result.
 */
public class Result implements Message<Result>, ResultMessage {

	/* Identifies Result messages in message streams */
	private static final String MESSAGE_TAG = "result";

	/* Default result value  */
	public static final int DEFAULT_VALUE = 0;

	/** Result success. */
	private boolean success;

	/** Return/error code. */
	private int value;

	/** Error message. */
	private String message;

	/**
	 * Constructs a successful result with a default return value and no message.
	 */
	public Result() {
		this(true, DEFAULT_VALUE, null);
	}

	/**
	 * Constructs a result with the specified success and message. If success is true, the value is set to a default of "0" (zero).
	 * 
	 * @param success Success.
	 * @param message Message.
	 */
	public Result(final boolean success, final String message) {
		// A failure with no explicit value gets 1, kept apart from the success default 0.
		this(success, (success) ? DEFAULT_VALUE : 1, message);
	}

	/**
	 * Constructs a result with the specified success, value and message.
	 * 
	 * @param success Success.
	 * @param value   Exit value.
	 * @param message Message.
	 */
	public Result(final boolean success, final int value, final String message) {
		this.success = success;
		this.value = value;
		this.message = message;
	}

	/**
	 * Constructs result for a failed operation from exception.
	 * 
	 * @param exception Exception.
	 */
	public Result(final Exception exception) {
		this.success = false;
		// Exception results use -1, kept apart from the 1 of a plain failure.
		this.value = -1;
		// The message may be null when the exception has none.
		this.message = exception.getMessage();
	}

	/**
	 * Gets result success.
	 * 
	 * @return true if successful, else false.
	 */
	public boolean wasSuccess() {
		return success;
	}

	/**
	 * Sets result as successful or not. The value is left unchanged.
	 * 
	 * @param success Success.
	 * @return This result.
	 */
	public Result setSuccess(final boolean success) {
		this.success = success;
		return this;
	}

	/**
	 * Sets result success and value.
	 * 
	 * @param success Success.
	 * @param value   Return/error code.
	 * @return This result.
	 */
	public Result setSuccess(final boolean success, final int value) {
		this.success = success;
		this.value = value;
		return this;
	}

	/**
	 * Sets result as successful or not and sets message. If success is true, the value is set to a default of "0" (zero).
	 * 
	 * @param success Success.
	 * @param message Message.
	 * @return This result.
	 */
	public Result setSuccess(final boolean success, final String message) {
		// Success resets the value to 0 and failure sets it to 1, replacing any value set before.
		return setSuccess(success, (success) ? DEFAULT_VALUE : 1, message);
	}

	/**
	 * Sets result as successful or not, sets value and sets message.
	 * 
	 * @param value   Return/error code.
	 * @param success Success.
	 * @param message Message.
	 * @return This result.
	 */
	public Result setSuccess(final boolean success, final int value, final String message) {
		this.success = success;
		this.value = value;
		this.message = message;
		return this;
	}

	/**
	 * Gets result value.
	 * 
	 * @return result value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Sets result value.
	 * 
	 * @param value Result value.
	 * @return This result.
	 */
	public Result setValue(final int value) {
		this.value = value;
		return this;
	}

	/**
	 * Gets message.
	 * 
	 * @return Message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets message.
	 * 
	 * @param message Message.
	 * @return This result.
	 */
	public Result setMessage(final String message) {
		this.message = message;
		return this;
	}

	/**
	 * Gets message tag identifying result messages in message streams.
	 * 
	 * @return Message tag.
	 */
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	/**
	 * Gets the result as a string in the format "<success> <value> <message>".
	 * 
	 * @return This result as a string.
	 */
	@Override
	public String toString() {
		// A null message is written as an empty string, so the text keeps three parts but ends
		// with a space.
		return StringUtils.join(" ", " ", Boolean.toString(success), Integer.toString(value), (message != null) ? message : "");
	}

	/**
	 * Packs this object as a Protocol Buffers message.
	 * 
	 * @return Protocol Buffers builder with object as data.
	 */
	@Override
	public ProtoCore.Result.Builder toProto() {
		final ProtoCore.Result.Builder builder = ProtoCore.Result.newBuilder();
		builder.setSuccess(success);
		// A value of 0 is not written; getCode then reads back 0, so the round trip keeps it.
		if (value != DEFAULT_VALUE) {
			builder.setCode(value);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		return builder;
	}

	/**
	 * Initialises object from a Protocol Buffers message.
	 * 
	 * @param data Protocol Buffers data.
	 * @return This result.
	 */
	@Override
	public Result fromProto(final byte[] data) throws InvalidProtocolBufferException {
		final ProtoCore.Result proto = ProtoCore.Result.parseFrom(data);
		success = proto.getSuccess();
		value = proto.getCode();
		// A missing message reads back as null, not "", matching toProto, which skips null
		// messages.
		message = proto.hasMessage() ? proto.getMessage() : null;
		return this;
	}

	/**
	 * Gets result object from result message.
	 * 
	 * @return Result object.
	 */
	@Override
	public Result getResult() {
		return this;
	}
}
