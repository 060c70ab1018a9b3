/*
 * Builds the R2DBC stack for the shop's repositories around one ConnectionFactory bean. The
 * mapping context and the converters shape how entities become rows. The initializer fills the
 * database on start. The transaction manager, TransactionalOperator and
 * TransactionalEventPublisher all work on that same factory. The nested value types in JSON_TYPES
 * pass through a pair of converters built from that one set, so writing and reading cover the same
 * types.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.config.AbstractR2dbcConfiguration;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.mapping.R2dbcMappingContext;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
import org.springframework.data.relational.RelationalManagedTypes;
import org.springframework.data.relational.core.mapping.NamingStrategy;
import org.springframework.r2dbc.connection.R2dbcTransactionManager;
import org.springframework.r2dbc.connection.init.ConnectionFactoryInitializer;
import org.springframework.r2dbc.connection.init.ResourceDatabasePopulator;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalEventPublisher;
import org.springframework.transaction.reactive.TransactionalOperator;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.infra.utils.JsonUtils;

/**
 * The shop's store: R2DBC on an in-memory H2 database (setting halo.ecommerce.r2dbc-url), its
 * schema applied at start, JSON columns for the nested entity values.
 */
@Configuration(proxyBeanMethods = false)
@EnableR2dbcRepositories(basePackages = "run.halo.app.ecommerce.repository")
class EcommerceR2dbcConfiguration extends AbstractR2dbcConfiguration {

    /**
     * Both converters derive their type pairs from this set, so a type added here is both written
     * as JSON and read back from JSON.
     */
    private static final Set<Class<?>> JSON_TYPES = Set.of(Order.OrderShippingAddress.class,
        OrderItem.SubscriptionMetadata.class, VirtualDeliveryConfig.DeliveryConfig.class,
        PaymentMethodConfig.class);

    /**
     * The default is a named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it alive when its last
     * connection closes, so its data is not lost while no connection is open.
     */
    @Value("${halo.ecommerce.r2dbc-url:r2dbc:h2:mem:///halo-ecommerce?options=DB_CLOSE_DELAY=-1}")
    private String url;

    @Bean
    @Override
    public ConnectionFactory connectionFactory() {
        // ConnectionFactories.get picks the driver from the URL, so the default needs the H2 R2DBC
        // driver on the classpath.
        return ConnectionFactories.get(url);
    }

    /**
     * Names are written unquoted, so they are matched as the schema's unquoted names are.
     */
    @Bean
    @Override
    public R2dbcMappingContext r2dbcMappingContext(Optional<NamingStrategy> namingStrategy,
        R2dbcCustomConversions r2dbcCustomConversions, RelationalManagedTypes managedTypes) {
        var context = super.r2dbcMappingContext(namingStrategy, r2dbcCustomConversions,
            managedTypes);
        context.setForceQuote(false);
        return context;
    }

    @Override
    protected List<Object> getCustomConverters() {
        // AbstractR2dbcConfiguration builds its R2dbcCustomConversions from this list, which makes
        // both converters reach the mapping context above.
        return List.of(new JsonWritingConverter(), new JsonReadingConverter());
    }

    /**
     * The schema, and with setting halo.ecommerce.sample-data=true a small sample catalogue to try
     * the checkout with (the shop's admin console is not part of this slice).
     */
    @Bean
    ConnectionFactoryInitializer ecommerceSchemaInitializer(ConnectionFactory connectionFactory,
        @Value("${halo.ecommerce.sample-data:false}") boolean sampleData) {
        // The schema script comes first and the sample data is appended after it, so its inserts
        // find their tables.
        var populator = new ResourceDatabasePopulator(
            new ClassPathResource("db/ecommerce-schema.sql"));
        if (sampleData) {
            populator.addScript(new ClassPathResource("db/ecommerce-sample-data.sql"));
        }
        var initializer = new ConnectionFactoryInitializer();
        // ConnectionFactoryInitializer runs the populator when the bean is initialised at startup.
        initializer.setConnectionFactory(connectionFactory);
        initializer.setDatabasePopulator(populator);
        return initializer;
    }

    @Bean
    ReactiveTransactionManager ecommerceTransactionManager(ConnectionFactory connectionFactory) {
        // Bound to the same connection factory as the repositories, so their statements join its
        // transactions.
        return new R2dbcTransactionManager(connectionFactory);
    }

    @Bean
    TransactionalOperator ecommerceTransactionalOperator(
        ReactiveTransactionManager ecommerceTransactionManager) {
        // Lets code run a reactive pipeline inside one transaction of that manager.
        return TransactionalOperator.create(ecommerceTransactionManager);
    }

    @Bean
    TransactionalEventPublisher transactionalEventPublisher(ApplicationEventPublisher publisher) {
        // Publishes application events from within a reactive transaction, so transactional event
        // listeners can tie them to its outcome.
        return new TransactionalEventPublisher(publisher);
    }

    @WritingConverter
    static class JsonWritingConverter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // For example, PaymentMethodConfig yields the pair PaymentMethodConfig to String;
            // there is one such pair for each type in JSON_TYPES.
            return JSON_TYPES.stream().map(type -> new ConvertiblePair(type, String.class))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            try {
                // A null value stays null, so the column holds SQL NULL rather than JSON text.
                return source == null ? null : JsonUtils.mapper().writeValueAsString(source);
            } catch (Exception e) {
                // Serialisation failures surface as IllegalArgumentException, with the cause kept.
                throw new IllegalArgumentException("Cannot write JSON column", e);
            }
        }
    }

    @ReadingConverter
    static class JsonReadingConverter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // These are the reverse pairs, from String to each JSON type.
            return JSON_TYPES.stream().map(type -> new ConvertiblePair(String.class, type))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            try {
                // The descriptor's target type tells Jackson which class to build. The cast to
                // String holds because only pairs with a String source are registered.
                return source == null ? null
                    : JsonUtils.mapper().readValue((String) source, targetType.getType());
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read JSON column", e);
            }
        }
    }
}
