package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a fulfilment has delivered all its items.
 */
@Getter
public class FulfillmentCompletedEvent extends ApplicationEvent {

    private final Long fulfillmentId;

    public FulfillmentCompletedEvent(Object source, Long fulfillmentId) {
        super(source);
        this.fulfillmentId = fulfillmentId;
    }
}
