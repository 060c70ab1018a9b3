package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;

import java.util.List;
import java.util.Set;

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
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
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

    private static final Set<Class<?>> JSON_TYPES = Set.of(Order.OrderShippingAddress.class,
        OrderItem.SubscriptionMetadata.class, VirtualDeliveryConfig.DeliveryConfig.class,
        PaymentMethodConfig.class);

    @Value("${halo.ecommerce.r2dbc-url:r2dbc:h2:mem:///halo-ecommerce;DB_CLOSE_DELAY=-1}")
    private String url;

    @Bean
    @Override
    public ConnectionFactory connectionFactory() {
        return ConnectionFactories.get(url);
    }

    @Override
    protected List<Object> getCustomConverters() {
        return List.of(new JsonWritingConverter(), new JsonReadingConverter());
    }

    @Bean
    ConnectionFactoryInitializer ecommerceSchemaInitializer(ConnectionFactory connectionFactory) {
        var initializer = new ConnectionFactoryInitializer();
        initializer.setConnectionFactory(connectionFactory);
        initializer.setDatabasePopulator(
            new ResourceDatabasePopulator(new ClassPathResource("db/ecommerce-schema.sql")));
        return initializer;
    }

    @Bean
    ReactiveTransactionManager ecommerceTransactionManager(ConnectionFactory connectionFactory) {
        return new R2dbcTransactionManager(connectionFactory);
    }

    @Bean
    TransactionalOperator ecommerceTransactionalOperator(
        ReactiveTransactionManager ecommerceTransactionManager) {
        return TransactionalOperator.create(ecommerceTransactionManager);
    }

    @Bean
    TransactionalEventPublisher transactionalEventPublisher(ApplicationEventPublisher publisher) {
        return new TransactionalEventPublisher(publisher);
    }

    @WritingConverter
    static class JsonWritingConverter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return JSON_TYPES.stream().map(type -> new ConvertiblePair(type, String.class))
                .collect(java.util.stream.Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            try {
                return source == null ? null : JsonUtils.mapper().writeValueAsString(source);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot write JSON column", e);
            }
        }
    }

    @ReadingConverter
    static class JsonReadingConverter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return JSON_TYPES.stream().map(type -> new ConvertiblePair(String.class, type))
                .collect(java.util.stream.Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            try {
                return source == null ? null
                    : JsonUtils.mapper().readValue((String) source, targetType.getType());
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read JSON column", e);
            }
        }
    }
}
