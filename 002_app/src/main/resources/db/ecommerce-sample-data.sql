-- A sample catalogue: an e-book delivered as a download link, a printed book that is shipped, and
-- WeChat Pay on the default sales channel (its merchant settings are placeholders).
INSERT INTO product (name, product_type)
    SELECT 'Sample e-book', 'VIRTUAL'
    WHERE NOT EXISTS (SELECT 1 FROM product WHERE name = 'Sample e-book');
INSERT INTO product_variant (product_id, name, price, enabled)
    SELECT id, 'PDF', 9.90, TRUE FROM product p WHERE name = 'Sample e-book'
    AND NOT EXISTS (SELECT 1 FROM product_variant v WHERE v.product_id = p.id);
INSERT INTO virtual_delivery_config (product_variant_id, delivery_type, is_enabled, config)
    SELECT v.id, 'FIXED_CONTENT', TRUE, '{"data":{"content":"https://example.com/sample-e-book.pdf"}}'
    FROM product_variant v JOIN product p ON p.id = v.product_id WHERE p.name = 'Sample e-book'
    AND NOT EXISTS (SELECT 1 FROM virtual_delivery_config c WHERE c.product_variant_id = v.id);
INSERT INTO product (name, product_type)
    SELECT 'Sample printed book', 'PHYSICAL'
    WHERE NOT EXISTS (SELECT 1 FROM product WHERE name = 'Sample printed book');
INSERT INTO product_variant (product_id, name, price, enabled)
    SELECT id, 'Paperback', 39.00, TRUE FROM product p WHERE name = 'Sample printed book'
    AND NOT EXISTS (SELECT 1 FROM product_variant v WHERE v.product_id = p.id);
INSERT INTO payment_method (sales_channel_id, provider, name, enabled, sort_order, config)
    SELECT c.id, 'WECHAT_PAY', 'WeChat Pay', TRUE, 0,
        '{"settings":{"appId":"wx-sample-app","merchantId":"1900000001"}}'
    FROM sales_channel c WHERE c.code = 'default'
    AND NOT EXISTS (SELECT 1 FROM payment_method m WHERE m.sales_channel_id = c.id);
