/*
 * Turns a swagger @Operation annotation into a plain map-based OpenAPI fragment with parameters,
 * an optional request body, responses, and only the component schemas reachable from them. Each
 * call builds a fresh Resolution holding its own mapper, Components, converter context, warnings
 * and reachable schemas, so no state carries over between calls. Class-valued schema members are
 * resolved through a ModelResolver subclass, which first rejects annotations naming classes other
 * than Void or bootstrap-loaded primitive-mapped types. Once the fragment is built, visit walks it
 * and reference copies each referenced schema, recursively, into the components, bounded by depth
 * and count limits. Annotation members that are not handled become warnings and mark the result
 * partial.
 */
package run.halo.aipagebuilder.ai;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.LRUMap;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.converter.ModelConverterContextImpl;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.core.util.AnnotationsUtils;
import io.swagger.v3.core.util.ObjectMapperFactory;
import io.swagger.v3.core.util.PrimitiveType;
import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.enums.ParameterStyle;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.Schema;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PublicApiSchemaResolver {

    /**
     * Prefix that marks a reference into the schema components; reference strips it to get the
     * schema name.
     */
    private static final String SCHEMA_REF = "#/components/schemas/";

    /**
     * Caps how many distinct schemas reference may copy into the output; it is checked only when a
     * new name is added.
     */
    private static final int MAX_COMPONENTS = 128;
    /**
     * Bounds nesting within a single visited document; each referenced schema restarts at depth 0,
     * and the chain across references is bounded by MAX_COMPONENTS instead.
     */
    private static final int MAX_DEPTH = 32;

    /**
     * Uses a new Resolution per call, so warnings and collected schemas from one operation never
     * appear in another's result.
     */
    Map<String, Object> resolve(Operation operation) {

        Objects.requireNonNull(operation, "operation");

        // Model resolution, visit and reference recurse; a stack overflow from a very deep or
        // self-nesting model becomes the same IllegalArgumentException type used for the other
        // limits, so callers handle a single failure kind.
        try {
            return new Resolution().resolve(operation);
        } catch (StackOverflowError error) {
            throw new IllegalArgumentException(
                "API schema exceeds resolution depth limit"
            );
        }
    }

    /**
     * Per-call state: its methods add to components, warnings and reachable as they run, so one
     * instance serves exactly one resolve.
     */
    private static final class Resolution {

        /**
         * Builds JavaTypes and converts swagger model objects into ordered maps through json.
         */
        private final ObjectMapper mapper = ObjectMapperFactory.createJson();

        /**
         * Registry handed to AnnotationsUtils and AnnotatedType so named models land here;
         * reference looks names up here before falling back to the context's defined models.
         */
        private final Components components = new Components();

        /**
         * Assigned in the constructor because its anonymous subclass and the LocalModelResolver
         * both read the mapper field.
         */
        private final ModelConverterContextImpl context;

        /**
         * Insertion-ordered set, so a message raised several times is reported once, in first-seen
         * order; any entry sets partial on the result.
         */
        private final Set<String> warnings = new LinkedHashSet<>();
        /**
         * Schema name to converted schema, holding only schemas reached from the output, in
         * discovery order; it becomes components.schemas.
         */
        private final Map<String, Object> reachable = new LinkedHashMap<>();

        Resolution() {
            // Gives the type factory a bounded LRU cache that starts with room for 16 constructed
            // types and holds at most 200.
            mapper.setTypeFactory(
                mapper.getTypeFactory().withCache(new LRUMap<>(16, 200))
            );
            // Context overriding two hooks: type normalization on resolve, and a name-collision
            // check on defineModel.
            context = new ModelConverterContextImpl(new LocalModelResolver()) {

                // First Java type that claimed each schema name, used to detect a second,
                // different type registering the same name.
                private final Map<String, JavaType> modelTypes = new LinkedHashMap<>();

                @Override
                public Schema resolve(AnnotatedType type) {
                    // Converts the incoming type to a Jackson JavaType with this mapper before
                    // delegating, so the resolver and the collision check compare one
                    // representation.
                    type.type(mapper.constructType(type.getType()));
                    return super.resolve(type);
                }

                @Override
                public void defineModel(
                    String name,
                    Schema model,
                    AnnotatedType type,
                    String previousName
                ) {
                    // Two different Java types must never share one schema name
                    if (type != null && type.getType() != null) {

                        // Comparing JavaTypes rather than raw classes keeps generic bindings, so
                        // for example List<A> and List<B> registered under one name count as a
                        // conflict.
                        var javaType = mapper.constructType(type.getType());
                        // putIfAbsent keeps the first claimant; registering the same name again
                        // with an equal type passes, as happens when one model is resolved twice.
                        var previous = modelTypes.putIfAbsent(
                            name,
                            javaType
                        );

                        if (
                            previous != null && ! previous.equals(javaType)
                        ) {
                            throw new IllegalArgumentException(
                                "Conflicting API schema name '"
                                + name
                                + "': "
                                + previous.toCanonical()
                                + " and "
                                + javaType.toCanonical()
                            );
                        }
                    }
                    // Models defined without a Java type skip the check and register directly.
                    super.defineModel(name, model, type, previousName);
                }
            };
        }

        /**
         * Swagger's ModelResolver with a pre-pass that validates class-valued schema annotations
         * before swagger acts on them.
         */
        private final class LocalModelResolver extends ModelResolver {

            /**
             * Types already checked; because add returns false on a repeat, each type's class and
             * property annotations are scanned once per Resolution, which also keeps the scan from
             * looping on self-referencing models.
             */
            private final Set<JavaType> inspected = new LinkedHashSet<>();

            LocalModelResolver() {
                super(mapper);
            }

            @Override
            public Schema resolve(
                AnnotatedType annotatedType,
                ModelConverterContext converterContext,
                Iterator<ModelConverter> chain
            ) {
                // Stores the JavaType back on the AnnotatedType so the super call sees the same
                // normalized type used for the inspected set.
                var type = mapper.constructType(annotatedType.getType());
                annotatedType.type(type);

                // Context annotations come from the referring site, such as a property or
                // parameter, and can differ per use even for an already inspected type, so they
                // are checked on every call.
                if (annotatedType.getCtxAnnotations() != null) {
                    for (var annotation : annotatedType.getCtxAnnotations()) {
                        safeAnnotation(annotation);
                    }
                }

                // Check the annotations of each type once before it is resolved
                if (inspected.add(type)) {

                    // Introspects with the serialization config, so the checked properties are
                    // those Jackson would write, the same set ModelResolver builds the schema
                    // from.
                    var bean = mapper.getSerializationConfig()
                        .introspect(type);

                    // Class-level @Schema and @ArraySchema are checked; a missing annotation
                    // yields null, which safeAnnotation passes because null matches neither
                    // pattern.
                    safeAnnotation(
                        bean.getClassInfo()
                            .getAnnotation(io.swagger.v3.oas.annotations.media.Schema.class)
                    );

                    safeAnnotation(
                        bean.getClassInfo()
                            .getAnnotation(ArraySchema.class)
                    );

                    for (var property : bean.findProperties()) {

                        var member = property.getPrimaryMember();

                        // Properties with no primary member have no annotations to read and are
                        // skipped.
                        if (member == null) {
                            continue;
                        }

                        var schema = member.getAnnotation(
                            io.swagger.v3.oas.annotations.media.Schema.class
                        );

                        // Properties hidden through @Schema(hidden = true) or @Hidden are not
                        // checked.
                        if ((
                            schema != null && schema.hidden())
                            || member.hasAnnotation(Hidden.class)) {
                            continue;
                        }

                        var annotations = member.getAllAnnotations();

                        if (annotations != null) {
                            for (var annotation
                                : annotations.annotations()) {
                                safeAnnotation(annotation);
                            }
                        }
                    }

                    // For an enum, the @JsonValue member decides what the values serialize as: a
                    // field with @JsonValue(true) is taken first, otherwise the return type of the
                    // first @JsonValue method; null means no @JsonValue was found and nothing is
                    // checked.
                    if (type.isEnumType()) {

                        var valueType = Arrays.stream(
                                type.getRawClass().getDeclaredFields()
                            )
                            .filter(field -> field.isAnnotationPresent(JsonValue.class)
                                && field.getAnnotation(JsonValue.class).value())
                            .map(Field::getType)
                            .findFirst()
                            .orElseGet(() -> ReflectionUtils.getAnnotatedMethods(
                                    type.getRawClass(),
                                    JsonValue.class
                                )
                                .stream()
                                .map(Method::getReturnType)
                                .findFirst()
                                .orElse(null)
                            );

                        // For example, an enum whose @JsonValue method returns String passes,
                        // since String is bootstrap-loaded and maps to a primitive schema, while
                        // one returning an application class is rejected.
                        if (valueType != null
                            && ! safeGlobalType(valueType)) {
                            throw new IllegalArgumentException(
                                "Cannot safely resolve API enum "
                                + "@JsonValue type: "
                                + valueType.getName()
                            );
                        }
                    }
                }

                // Only after every check has passed does swagger build the schema.
                return super.resolve(
                    annotatedType,
                    converterContext,
                    chain
                );
            }
        }

        private void safeAnnotation(Annotation annotation) {

            if (annotation instanceof ArraySchema array) {

                // The items schema's implementation is checked directly; the nested annotations
                // below are checked for class-valued composition members.
                if (! safeGlobalType(array.schema().implementation())) {
                    throw new IllegalArgumentException(
                        "Cannot safely resolve API DTO "
                        + "@ArraySchema implementation"
                    );
                }

                // The nested schema checks recurse into @Schema, so an unsafe class in any of them
                // aborts as well.
                safeAnnotation(array.schema());
                safeAnnotation(array.arraySchema());
                safeAnnotation(array.contains());
                safeAnnotation(array.unevaluatedItems());

                for (var item : array.prefixItems()) {
                    safeAnnotation(item);
                }
                return;
            }

            // Covers the composition and property members; a Schema's own implementation is not
            // among them, since schema resolves it through the context and so through
            // LocalModelResolver's checks.
            if (annotation instanceof io.swagger.v3.oas.annotations.media.Schema schema && (
                ! safeGlobalTypes(
                    schema.not(),
                    schema.additionalPropertiesSchema(),
                    schema.contentSchema(),
                    schema.propertyNames(),
                    schema._if(),
                    schema._else(),
                    schema.then(),
                    schema.unevaluatedProperties()
                ) || ! safeGlobalTypes(schema.oneOf())
                || ! safeGlobalTypes(schema.anyOf())
                || ! safeGlobalTypes(schema.allOf())
                || Arrays.stream(schema.dependentSchemas())
                    .anyMatch(item -> ! safeGlobalType(item.value()))
                || Arrays.stream(schema.patternProperties())
                    .anyMatch(item -> ! safeGlobalType(item.value()))
                || Arrays.stream(schema.properties())
                    .anyMatch(item -> ! safeGlobalType(item.value()))
            )) {
                throw new IllegalArgumentException(
                    "Cannot safely resolve API @Schema "
                    + "class-valued composition"
                );
            }
        }

        /**
         * allMatch on an empty array is true, so members left at their empty default always pass.
         */
        private boolean safeGlobalTypes(Class<?>... types) {
            return Arrays.stream(types).allMatch(this::safeGlobalType);
        }

        // Only Void or bootstrap-loaded types that map to a primitive schema
        private boolean safeGlobalType(Class<?> type) {
            // Void is the default value of class-valued annotation members, so an untouched member
            // passes; any class loaded by an application class loader fails regardless of its
            // shape, while for example Integer has no loader and maps to a primitive schema, so it
            // passes.
            return type == Void.class
                || (type.getClassLoader() == null
                && PrimitiveType.fromType(
                    mapper.constructType(type)
                ) != null);
        }

        /**
         * Builds parameters, then the request body, then responses, then visits the finished map;
         * visiting must come last because referenced schemas only exist in components or the
         * context after the schema calls have run.
         */
        Map<String, Object> resolve(Operation operation) {

            var result = new LinkedHashMap<String, Object>();

            var parameters = new ArrayList<Map<String, Object>>();
            for (var annotation : operation.parameters()) {

                // Hidden parameters are dropped entirely and are not checked by unsupported.
                if (annotation.hidden()) {
                    continue;
                }

                var parameter = new LinkedHashMap<String, Object>();

                // When ref is set the parameter is emitted as a bare reference and its other
                // members are not written.
                if (! annotation.ref().isBlank()) {
                    parameter.put("$ref", annotation.ref());
                } else {
                    parameter.put("name", annotation.name());
                    // DEFAULT means no location was given; the key is then omitted and a warning
                    // marks the result partial.
                    if (annotation.in() != ParameterIn.DEFAULT) {
                        parameter.put(
                            "in",
                            annotation.in().toString()
                        );
                    } else {
                        warnings.add(
                            "Parameter location is unspecified: "
                            + annotation.name()
                        );
                    }
                    // Path parameters are always required: in = PATH with required = false still
                    // writes required true.
                    parameter.put(
                        "required",
                        annotation.required()
                            || annotation.in()
                                == ParameterIn.PATH
                    );
                    text(
                        parameter,
                        "description",
                        annotation.description()
                    );

                    if (annotation.deprecated()) {
                        parameter.put("deprecated", true);
                    }
                    if (annotation.allowEmptyValue()) {
                        parameter.put("allowEmptyValue", true);
                    }
                    if (annotation.allowReserved()) {
                        parameter.put("allowReserved", true);
                    }
                    // Style is written only when set explicitly, leaving the default to the
                    // consumer.
                    if (annotation.style() != ParameterStyle.DEFAULT) {
                        parameter.put(
                            "style",
                            annotation.style().toString()
                        );
                    }
                    // Explode is three-valued: DEFAULT is omitted, TRUE writes true and FALSE
                    // writes false.
                    if (annotation.explode() != Explode.DEFAULT) {
                        parameter.put(
                            "explode",
                            annotation.explode() == Explode.TRUE
                        );
                    }
                    // Content takes precedence; when present, the parameter's schema and array
                    // members are not emitted.
                    if (annotation.content().length > 0) {
                        parameter.put(
                            "content",
                            content(annotation.content())
                        );
                    } else {

                        var schema = schema(
                            annotation.schema(),
                            annotation.array()
                        );

                        parameter.put("schema", schema);

                        // An empty schema means neither schema nor array supplied anything; it is
                        // still written as an empty object, and a warning is added.
                        if (schema.isEmpty()) {
                            warnings.add(
                                "Parameter schema is unspecified: "
                                + annotation.name()
                            );
                        }
                    }
                    text(
                        parameter,
                        "example",
                        annotation.example()
                    );
                    examples(
                        parameter,
                        annotation.examples()
                    );
                }

                // Every other Parameter member is compared with its declared default, and each one
                // that differs becomes a warning.
                unsupported(
                    annotation,
                    Set.of(
                        "name",
                        "in",
                        "description",
                        "required",
                        "deprecated",
                        "allowEmptyValue",
                        "allowReserved",
                        "style",
                        "explode",
                        "content",
                        "schema",
                        "array",
                        "hidden",
                        "example",
                        "examples",
                        "ref"
                    )
                );

                parameters.add(parameter);
            }

            // Always present, as an empty list when every parameter is hidden or none are
            // declared.
            result.put("parameters", parameters);

            var body = operation.requestBody();
            if (! body.ref().isBlank()) {
                result.put(
                    "requestBody",
                    Map.of("$ref", body.ref())
                );
            } else if (body.content().length > 0
                || body.required()
                || ! body.description().isBlank()
                || body.useParameterTypeSchema()) {

                var requestBody = new LinkedHashMap<String, Object>();
                // Required is written even when false.
                requestBody.put("required", body.required());
                text(
                    requestBody,
                    "description",
                    body.description()
                );
                requestBody.put(
                    "content",
                    content(body.content())
                );
                result.put("requestBody", requestBody);
            }
            unsupported(
                body,
                Set.of(
                    "ref",
                    "content",
                    "required",
                    "description"
                )
            );

            // Keyed by response code; LinkedHashMap keeps the declaration order.
            var responses = new LinkedHashMap<String, Object>();
            for (var annotation : operation.responses()) {

                var response = new LinkedHashMap<String, Object>();
                if (! annotation.ref().isBlank()) {
                    response.put("$ref", annotation.ref());
                } else {
                    // Description is written even when blank, unlike parameter descriptions, which
                    // go through text.
                    response.put(
                        "description",
                        annotation.description()
                    );
                    if (annotation.content().length > 0) {
                        response.put(
                            "content",
                            content(annotation.content())
                        );
                    }
                }
                unsupported(
                    annotation,
                    Set.of(
                        "ref",
                        "description",
                        "content",
                        "responseCode"
                    )
                );

                // A blank response code is stored under the OpenAPI key default.
                var code = annotation.responseCode().isBlank()
                    ? "default"
                    : annotation.responseCode();

                // A repeated code replaces the earlier response: two responses declared with code
                // 200 keep only the second, plus the warning Duplicate response code: 200.
                if (responses.put(code, response) != null) {
                    warnings.add(
                        "Duplicate response code: " + code
                    );
                }
            }
            result.put("responses", responses);

            // Only the first three listed members are emitted; the rest are accepted without a
            // warning.
            unsupported(
                operation,
                Set.of(
                    "parameters",
                    "requestBody",
                    "responses",
                    "method",
                    "tags",
                    "summary",
                    "description",
                    "operationId",
                    "deprecated",
                    "hidden"
                )
            );

            // Starts at position operation and fills reachable; reachable is the same map placed
            // under components.schemas below.
            visit(result, 0, "operation");
            result.put(
                "components",
                Map.of("schemas", reachable)
            );
            // Partial and warnings appear only when at least one warning was raised.
            if (! warnings.isEmpty()) {
                result.put("partial", true);
                result.put(
                    "warnings",
                    List.copyOf(warnings)
                );
            }
            return result;
        }

        private Map<String, Object> content(Content[] annotations) {

            var result = new LinkedHashMap<String, Object>();

            for (var annotation : annotations) {

                var media = new LinkedHashMap<String, Object>();
                var schema = schema(
                    annotation.schema(),
                    annotation.array()
                );

                // An empty schema is left out here, unlike parameters, which always carry a schema
                // key.
                if (! schema.isEmpty()) {
                    media.put("schema", schema);
                }

                examples(
                    media,
                    annotation.examples()
                );
                unsupported(
                    annotation,
                    Set.of(
                        "mediaType",
                        "schema",
                        "array",
                        "examples"
                    )
                );

                var mediaType =
                    annotation.mediaType().isBlank()
                        ? "*/*"
                        : annotation.mediaType();

                if (result.put(mediaType, media) != null) {
                    warnings.add(
                        "Duplicate media type: " + mediaType
                    );
                }
            }

            return result;
        }

        private Map<String, Object> schema(
            io.swagger.v3.oas.annotations.media.Schema annotation,
            ArraySchema array
        ) {

            if (AnnotationsUtils.hasArrayAnnotation(array)) {

                // These checks run before AnnotationsUtils reads the annotations' class-valued
                // members.
                safeAnnotation(array.schema());
                safeAnnotation(array.arraySchema());
                safeAnnotation(array.contains());
                safeAnnotation(
                    array.unevaluatedItems()
                );

                for (var item : array.prefixItems()) {
                    safeAnnotation(item);
                }

                // orElseThrow relies on getArraySchema returning a schema for an array annotation
                // that hasArrayAnnotation accepted.
                var result = json(
                    AnnotationsUtils.getArraySchema(
                        array,
                        components,
                        null,
                        false,
                        null,
                        false,
                        context
                    ).orElseThrow()
                );

                // Items are resolved again through schema(Schema), so a class implementation
                // becomes a $ref to a component and replaces the items getArraySchema produced;
                // empty items keep the original.
                var items = schema(array.schema());
                if (! items.isEmpty()) {
                    result.put("items", items);
                }
                return result;
            }
            return schema(annotation);
        }

        /**
         * Merges the attributes written on the annotation with the schema inferred from its
         * implementation class.
         */
        private Map<String, Object> schema(io.swagger.v3.oas.annotations.media.Schema annotation) {

            safeAnnotation(annotation);

            // Explicit attributes from the annotation, or an empty map when it yields nothing.
            var explicit = AnnotationsUtils.getSchemaFromAnnotation(
                annotation,
                components,
                null,
                false,
                null,
                context
            ).map(this::json).orElseGet(LinkedHashMap::new);

            // With a ref, or with no implementation class, there is nothing to infer and only the
            // explicit attributes are returned.
            if (! annotation.ref().isBlank()
                || annotation.implementation() == Void.class) {
                return normalize(explicit);
            }

            var type = mapper.constructType(
                annotation.implementation()
            );

            // For example, implementation = Long.class becomes a primitive property directly;
            // other classes go through the context with resolveAsRef, so named models come back as
            // a $ref and are defined in components.
            var primitive = PrimitiveType.fromType(type);

            var model = primitive == null
                ? context.resolve(
                new AnnotatedType(type)
                    .components(components)
                    .resolveAsRef(true)
            ) : primitive.createProperty();

            // Neither the primitive mapping nor model resolution produced a schema, so the class
            // cannot be described.
            if (model == null) {
                throw new IllegalArgumentException(
                    "Cannot resolve API schema: " + type
                );
            }

            var inferred = json(model);

            // An explicit type other than object that disagrees with the inferred one discards the
            // inference: type string with implementation Integer, inferred as integer, returns
            // only the explicit map; a $ref model has no type, so any such explicit type also
            // drops the $ref.
            if (! annotation.type().isBlank()
                && ! "object".equals(annotation.type())
                && ! annotation.type().equals(inferred.get("type"))) {
                return normalize(explicit);
            }

            // A reference cannot carry siblings, so combine it via allOf
            if (inferred.containsKey("$ref") && ! explicit.isEmpty()) {

                // An allOf already on the annotation is kept, and the inferred reference is
                // appended after it.
                var allOf = new ArrayList<>();
                if (explicit.get("allOf")
                    instanceof List<?> existing) {
                    allOf.addAll(existing);
                }
                allOf.add(inferred);
                explicit.put("allOf", allOf);
                return explicit;
            }

            // Explicit attributes override inferred ones on shared keys, for example an annotation
            // description replaces the model's own.
            inferred.putAll(explicit);

            return normalize(inferred);
        }

        /**
         * Annotation defaults and enum entries arrive as strings; for integer, number and boolean
         * schemas they are turned into JSON scalars, so type integer with default "5" becomes 5.
         */
        private Map<String, Object> normalize(
            Map<String, Object> schema
        ) {
            var type = schema.get("type");

            // A missing type is mapped to "" because contains on a Set.of set throws on null.
            if (Set.of("integer", "number", "boolean")
                .contains(type == null ? "" : type)) {

                if (schema.containsKey("default")) {
                    schema.put(
                        "default",
                        scalar(
                            schema.get("default"),
                            type.toString()
                        )
                    );
                }

                if (schema.get("enum")
                    instanceof List<?> values) {
                    schema.put(
                        "enum",
                        values.stream()
                            .map(
                                value -> scalar(
                                    value,
                                    type.toString()
                                )
                            )
                            .toList()
                    );
                }
            }

            return schema;
        }

        private Object scalar(
            Object value,
            String type
        ) {
            // Values that are not strings are returned unchanged without a warning.
            if (value instanceof String text) {
                try {
                    // Parses the text as JSON: "5" passes for integer, "5.0" fails for integer but
                    // passes for number, and "true" passes for boolean.
                    var parsed = mapper.readTree(text);

                    if (parsed != null && (
                        ("integer".equals(type)
                            && parsed.isIntegralNumber())
                            || ("number".equals(type)
                            && parsed.isNumber())
                            || ("boolean".equals(type)
                            && parsed.isBoolean()))) {
                        // Converting the parsed node to Object yields a plain Java number or
                        // Boolean instead of a JsonNode.
                        return mapper.convertValue(
                            parsed,
                            Object.class
                        );
                    }
                } catch (IOException ignored) {
                }

                // Reached on a type mismatch or a parse failure; the original string is kept, and
                // since the message omits the value, mismatches of one type collapse into a single
                // warning.
                warnings.add(
                    "Schema value does not match declared type: "
                    + type
                );
            }
            return value;
        }

        /**
         * Nothing is added for an empty array; otherwise the examples key is always written, even
         * if no example converts.
         */
        private void examples(
            Map<String, Object> target,
            ExampleObject[] annotations
        ) {

            if (annotations.length == 0) {
                return;
            }

            var examples = new LinkedHashMap<String, Object>();

            for (var annotation : annotations) {

                // Passes the ref through reference: a schema-component ref is pulled into
                // reachable, any other local ref throws, and an external ref only warns.
                if (! annotation.ref().isBlank()) {
                    reference(annotation.ref());
                }

                // Examples are keyed by name, so a later example with the same name replaces an
                // earlier one without a warning.
                AnnotationsUtils.getExample(annotation)
                    .ifPresent(
                        example -> examples.put(
                            annotation.name(),
                            json(example)
                        )
                    );
            }

            target.put("examples", examples);
        }

        /**
         * Converts swagger model objects into mutable ordered maps, which later steps extend and
         * walk.
         */
        private Map<String, Object> json(Object value) {
            return mapper.convertValue(
                value,
                new TypeReference<LinkedHashMap<String, Object>>() {
                }
            );
        }

        /**
         * Reflectively compares each member not in supported with its declared default, and adds a
         * warning naming Type.member for each one that differs.
         */
        private void unsupported(
            Annotation annotation,
            Set<String> supported
        ) {
            // Annotation instances are proxies, so the interface is needed rather than getClass();
            // the known kinds map to theirs directly, and any other annotation uses
            // annotationType(), which also returns the interface.
            var annotationType = switch (annotation) {
                case Operation ignored ->
                    Operation.class;
                case Parameter ignored ->
                    Parameter.class;
                case RequestBody ignored ->
                    RequestBody.class;
                case ApiResponse ignored ->
                    ApiResponse.class;
                case Content ignored ->
                    Content.class;
                default ->
                    annotation.annotationType();
            };

            // Declared methods of an annotation interface are exactly its members.
            for (var member
                : annotationType.getDeclaredMethods()) {

                if (! supported.contains(
                    member.getName()
                )) {
                    try {
                        if (! matchesDefault(
                            member.getDefaultValue(),
                            member.invoke(annotation)
                        )) {
                            warnings.add(
                                "Unsupported annotation field: "
                                + annotationType.getSimpleName()
                                + "."
                                + member.getName()
                            );
                        }
                    } catch (
                        ReflectiveOperationException exception
                    ) {
                        // Failing to read a member aborts the resolution instead of skipping the
                        // check.
                        throw new IllegalArgumentException(
                            "Cannot inspect API annotation",
                            exception
                        );
                    }
                }
            }
        }

        /**
         * Decides whether an annotation member still holds its default, recursing into nested
         * annotations and arrays.
         */
        private boolean matchesDefault(
            Object expected,
            Object actual
        ) throws ReflectiveOperationException {

            // A null value is treated as the default.
            if (actual == null) {
                return true;
            }

            // Nested annotations are compared member by member, so a nested @Schema counts as
            // default only if each of its members does.
            if (expected instanceof Annotation defaultAnnotation) {

                var type = defaultAnnotation.annotationType();

                if (! type.isInstance(actual)) {
                    return false;
                }

                for (var member : type.getDeclaredMethods()) {
                    if (! matchesDefault(
                        member.invoke(defaultAnnotation),
                        member.invoke(actual)
                    )) {
                        return false;
                    }
                }
                return true;
            }

            // Object arrays, including annotation arrays, are compared element by element with
            // this same recursion; arrays of different lengths differ.
            if (expected instanceof Object[] defaults
                && actual instanceof Object[] values) {

                if (defaults.length != values.length) {
                    return false;
                }

                for (var index = 0; index < defaults.length; index++) {
                    if (! matchesDefault(
                        defaults[index],
                        values[index]
                    )) {
                        return false;
                    }
                }
                return true;
            }

            // deepEquals handles primitive arrays, strings, enums and classes.
            return Objects.deepEquals(expected, actual);
        }

        /**
         * Walks maps and lists looking for $ref strings, pulling each referenced schema into
         * reachable, and throws once nesting passes MAX_DEPTH.
         */
        private void visit(
            Object value,
            int depth,
            String position
        ) {
            if (depth > MAX_DEPTH) {
                throw new IllegalArgumentException(
                    "API schema exceeds inline depth limit of "
                    + MAX_DEPTH
                );
            }

            if (value instanceof Map<?, ?> map) {

                // A $ref is honored in any map, whatever its position.
                if (map.get("$ref") instanceof String ref) {
                    reference(ref);
                }

                for (var entry : map.entrySet()) {

                    // Literal values are skipped unless the key names a member of a container
                    if (! Set.of(
                        "responses",
                        "properties",
                        "schemas",
                        "content"
                    ).contains(position)
                        && Set.of(
                        "example",
                        "examples",
                        "default",
                        "enum"
                    ).contains(entry.getKey())) {
                        // For example, a schema property named default under properties is still
                        // walked, while a schema's own default value is not, so a $ref-shaped
                        // literal inside an example is never taken as a reference.
                        continue;
                    }

                    visit(
                        entry.getValue(),
                        depth + 1,
                        entry.getKey().toString()
                    );
                }
            } else if (value instanceof List<?> list) {
                // List items keep the parent's position, so entries of a list keep the key that
                // holds it.
                list.forEach(
                    item -> visit(
                        item,
                        depth + 1,
                        position
                    )
                );
            }
        }

        /**
         * Validates a reference and, for schema components, copies the target into reachable and
         * walks it in turn.
         */
        private void reference(String ref) {

            // Non-schema references: local ones throw, while external ones only add a warning.
            if (! ref.startsWith(SCHEMA_REF)) {
                if (ref.startsWith("#")) {
                    throw new IllegalArgumentException(
                        "Unresolved local reference: " + ref
                    );
                }
                warnings.add(
                    "Unresolved reference: " + ref
                );
                return;
            }

            // Decode JSON pointer escapes
            var name = ref.substring(SCHEMA_REF.length())
                .replace("~1", "/")
                .replace("~0", "~");

            // A name already reached returns here, which ends cycles such as a schema that refers
            // to itself.
            if (reachable.containsKey(name)) {
                return;
            }

            // Components filled by AnnotationsUtils are searched first, then models the context
            // defined during resolution.
            var model = components.getSchemas() == null
                ? null : components.getSchemas().get(name);

            if (model == null) {
                model = context.getDefinedModels().get(name);
            }

            if (model == null) {
                throw new IllegalArgumentException(
                    "Unresolved local schema reference: " + ref
                );
            }

            // Only new names count toward the limit, since names already reached returned above.
            if (reachable.size() >= MAX_COMPONENTS) {
                throw new IllegalArgumentException(
                    "API schema exceeds component limit of "
                    + MAX_COMPONENTS
                );
            }

            // Stored before visiting so that a self-reference found during the walk hits the
            // containsKey check; the walk restarts at depth 0 at position schema.
            var resolved = json(model);
            reachable.put(name, resolved);
            visit(resolved, 0, "schema");
        }

        /**
         * Adds the entry only when the value is non-blank, keeping empty annotation defaults out
         * of the output.
         */
        private static void text(
            Map<String, Object> target,
            String key,
            String value
        ) {
            if (! value.isBlank()) {
                target.put(key, value);
            }
        }
    }
}
