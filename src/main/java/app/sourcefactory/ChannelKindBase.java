/*
 * ChannelKind subclass whose protected constructor always fixes kind at 0.
 */
package app.sourcefactory;

public class ChannelKindBase extends ChannelKind {

    protected ChannelKindBase() {
        super(0);
    }

}
