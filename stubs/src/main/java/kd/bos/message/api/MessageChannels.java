// Stand-in for the host platform (kd.bos): the message centre's channels.
package kd.bos.message.api;

public enum MessageChannels {
    MC("messagecenter"),
    SMS("sms"),
    EMAIL("email"),
    YUNZHIJIA("yunzhijia");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
