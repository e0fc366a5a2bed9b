package response;

/**
 * Result of one server command, sent back in its acknowledgement.
 */
public enum ResponseStatus {
    Acknowledged,
    Failure,
    UnknownCommand
}
