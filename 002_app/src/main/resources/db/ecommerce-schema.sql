CREATE TABLE IF NOT EXISTS sales_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL UNIQUE
);
INSERT INTO sales_channel (code)
    SELECT 'default' WHERE NOT EXISTS (SELECT 1 FROM sales_channel WHERE code = 'default');

CREATE TABLE IF NOT EXISTS customer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(255) NOT NULL UNIQUE,
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS product (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    product_type VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS product_variant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES product (id),
    name VARCHAR(255),
    price DECIMAL(19, 2) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS cart_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id BIGINT NOT NULL REFERENCES customer (id),
    product_variant_id BIGINT NOT NULL REFERENCES product_variant (id),
    quantity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS payment_method (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sales_channel_id BIGINT NOT NULL REFERENCES sales_channel (id),
    provider VARCHAR(32) NOT NULL,
    name VARCHAR(255),
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    sort_order INT,
    config VARCHAR
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL REFERENCES customer (id),
    sales_channel_id BIGINT,
    payment_method_id BIGINT,
    total_amount DECIMAL(19, 2),
    subtotal_amount DECIMAL(19, 2),
    discount_amount DECIMAL(19, 2),
    shipping_amount DECIMAL(19, 2),
    payable_amount DECIMAL(19, 2),
    status VARCHAR(32),
    payment_status VARCHAR(32),
    fulfillment_status VARCHAR(32),
    refund_status VARCHAR(32),
    customer_notes VARCHAR(1000),
    ip_address VARCHAR(64),
    shipping_address VARCHAR,
    discount_code VARCHAR(64),
    fulfilled_at TIMESTAMP WITH TIME ZONE,
    expire_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS order_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL REFERENCES orders (id),
    product_variant_id BIGINT NOT NULL,
    quantity INT NOT NULL,
    price DECIMAL(19, 2) NOT NULL,
    fulfilled_quantity INT NOT NULL DEFAULT 0,
    subscription_metadata VARCHAR
);

CREATE TABLE IF NOT EXISTS fulfillment (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL REFERENCES orders (id),
    status VARCHAR(32) NOT NULL,
    retry_count INT,
    next_retry_at TIMESTAMP WITH TIME ZONE,
    failure_message VARCHAR(2000),
    processed_at TIMESTAMP WITH TIME ZONE,
    completed_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS fulfillment_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL REFERENCES fulfillment (id),
    order_item_id BIGINT NOT NULL REFERENCES order_item (id),
    quantity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS fulfillment_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL REFERENCES fulfillment (id),
    action VARCHAR(32) NOT NULL,
    status_before VARCHAR(32),
    status_after VARCHAR(32),
    message VARCHAR(2000),
    operator VARCHAR(64),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS virtual_delivery_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL UNIQUE REFERENCES product_variant (id),
    delivery_type VARCHAR(32) NOT NULL,
    is_enabled BOOLEAN NOT NULL DEFAULT TRUE,
    config VARCHAR
);

CREATE TABLE IF NOT EXISTS virtual_delivery (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_item_id BIGINT NOT NULL REFERENCES order_item (id),
    content VARCHAR NOT NULL,
    delivered_at TIMESTAMP WITH TIME ZONE
);
