/*
 * Pairs a Connection with one EftLogic built for it, sending every frame the reader decodes to
 * that logic and answering isCommunicating from it.
 */
package com.braberix.api;

/**
 * A connection to a payment terminal, whose frames its logic turns into events.
 */
public class EftConnection extends Connection {
    private final EftLogic logic;

    EftConnection(Device device, ConnectionManager manager) {
        super(device, manager);
        logic = new EftLogic(this);
    }

    EftLogic getLogic() {
        return logic;
    }

    @Override
    boolean isCommunicating() {
        return logic.isCommunicating();
    }

    @Override
    void received(Frame frame) {
        logic.handle(frame);
    }
}
