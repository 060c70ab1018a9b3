/*
 * Catalogues SEO and accessibility checks as enum constants. Each constant pairs a fixed name with
 * one TaskDescriptor that holds a Chinese title, a longer Chinese explanation and a reference
 * link. The descriptors are built with chained setters when the enum class is initialised, one per
 * constant, and are read back through getTaskDescriptor. Nothing here inspects a page; the
 * constants only carry the text shown for a check. Declaration order fixes values() and ordinal(),
 * so inserting or reordering constants changes both.
 */
package run.halo.seo.tools.seostructures;

public enum CheckItemEnum {

    /**
     * Each constant passes a newly built descriptor to the constructor. The chain only compiles
     * because every setter returns the descriptor, so the value handed over is the fully filled
     * object.
     */
    IMG_HAS_ALT_ATTRIBUTE(
            new TaskDescriptor()
            .setTitle("img 标签应该总是带有 [alt] 属性")
            .setDescription("img 标签应该总是带有 [alt] 属性，以确保内容对所有用户，特别是使用屏幕阅读器等辅助技术的用户，都是可访问的")
            .setLink("https://dequeuniversity.com/rules/axe/4.8/image-alt")
    ),
    /**
     * Title and description carry the same sentence, about links with no visible text needing an
     * aria-label.
     */
    A_ELEMENTS_NOT_HAS_TEXT_AND_ARIALABEL(
            new TaskDescriptor()
            .setTitle("由于链接没有可见的文本，那么使用 aria-label 来描述链接的目的是非常重要的")
            .setDescription("由于链接没有可见的文本，那么使用 aria-label 来描述链接的目的是非常重要的")
            .setLink("https://dequeuniversity.com/rules/axe/4.8/link-name")
    ),
    /**
     * The description names AVIF and WebP as preferred over JPEG and PNG.
     */
    USE_MODERN_IMAGE_FORMATS(
            new TaskDescriptor()
                    .setTitle("使用现代图片格式")
                    .setDescription("与旧版 JPEG 和 PNG 相比，AVIF 和 WebP 这两种图片格式具有更优的压缩和质量特性。" +
                            "采用这些格式（而非 JPEG 或 PNG）对图片进行编码，可以提高图片的加载速度，" +
                            "并消耗更少的移动数据网络。")
                    .setLink("https://web.dev/uses-optimized-images/")
    ),
    /**
     * Long descriptions are split into several literals joined with +, which Java folds into one
     * constant string.
     */
    REPLACE_LARGE_GIF_WITH_VIDEO(
            new TaskDescriptor()
                    .setTitle("使用视频格式代替 GIF 图片")
                    .setDescription("大型 GIF 无法高效提供动画内容。通过将大型 GIF 转换为视频，" +
                            "您可以大幅节省用户的带宽。 请考虑使用 MPEG4/WebM 视频（用于动画）" +
                            "和 PNG/WebP 视频（用于静态图片）（而不是 GIF）以节省网络字节数。")
                    .setLink("https://web.dev/efficient-animated-content/")
    ),
    /**
     * The text concerns layout shift (CLS) caused by images that lack width and height.
     */
    IMAGE_ELEMENTS_NOT_HAS_EXPLICIT_WIDTH_AND_HEIGHT(
            new TaskDescriptor()
                    .setTitle("图像元素没有明确的 width 和 height 属性")
                    .setDescription("在图像元素上设置明确的 width 和 height，以减少布局偏移并改进 CLS," +
                            "如果没有指定图片大小，因此在浏览器开始下载图片并确定其尺寸之前，无法为其分配空间。" +
                            "图片加载时，文本会在页面中下移，为图片腾出空间，从而造成令人困惑且令人沮丧的用户体验。")
                    .setLink("https://web.dev/articles/optimize-cls?utm_source=lighthouse&utm_medium=devtools#images_without_dimensions")
    ),
    /**
     * The title asks for width or initial-scale, so either one of the two meets it.
     */
    META_VIEWPORT_HAS_WIDTH_OR_INITIAL_SCALE(
            new TaskDescriptor()
                    .setTitle("meta viewport 标签应该包含 width 或 initial-scale 属性")
                    .setDescription("meta viewport 标签应该包含 width 或 initial-scale 属性，以确保页面在不同设备上有合适的显示效果")
                    .setLink("https://web.dev/viewport/")
    ),
    DOCUMENT_HAS_TITLE(
            new TaskDescriptor()
                    .setTitle("文档应该包含 title 元素")
                    .setDescription("title 元素给屏幕阅读器用户提供了页面的概述，搜索引擎用户依赖它来确定页面是否与他们的搜索相关")
                    .setLink("https://web.dev/document-title/")
    ),
    /**
     * The 20 to 60 character range exists only in the description text; no code here measures a
     * title against it.
     */
    DOCUMENT_TITLE_LENGTH_IS_GOOD(
            new TaskDescriptor()
                    .setTitle("title 的长度应该适中")
                    .setDescription("虽然并没有明确的目标字符数，但标题应尽量做到既具描述性又简洁明了。标题中标签若少于 20 个字符，很难将所有目标关键词都放在这么短的文本中，我们建议标题长度在 20-60 个字符之间,以适应具有 600 像素限制的谷歌搜索结果")
                    .setLink("https://web.dev/document-title/")
    ),
    DOCUMENT_HAS_META_DESCRIPTION(
            new TaskDescriptor()
                    .setTitle("文档应该包含 meta description 元素")
                    .setDescription("meta description 元素可以在搜索结果中被包含，以简洁地总结页面内容")
                    .setLink("https://web.dev/meta-description/")
    ),
    /**
     * The 150 to 220 character range, spaces included, is likewise advice in the text only.
     */
    META_DESCRIPTION_LENGTH_IS_GOOD(
            new TaskDescriptor()
                    .setTitle("meta description 的长度应该适中")
                    .setDescription("我们建议使用写得好、引人入胜的 meta description，长度在 150 到 220 个字符之间（包括空格）")
                    .setLink("https://web.dev/meta-description/")
    ),
    PAGE_HAS_SUCCESSFUL_HTTP_STATUS(
            new TaskDescriptor()
                    .setTitle("页面应该返回成功的 HTTP 状态码")
                    .setDescription("页面应该返回成功的 HTTP 状态码，以确保搜索引擎可以正确地索引页面")
                    .setLink("https://web.dev/http-status-code/")
    ),
    PAGE_IS_NOT_BLOCKED_FROM_INDEXING(
            new TaskDescriptor()
                    .setTitle("页面不应该被阻止索引")
                    .setDescription("页面不应该被阻止索引，以确保搜索引擎可以正确地索引页面")
                    .setLink("https://web.dev/robots-txt/")
    ),

    DOCUMENT_HAS_VALID_HREFLANG(
            new TaskDescriptor()
                    .setTitle("文档应该包含有效的 hreflang 属性")
                    .setDescription("hreflang 属性告诉搜索引擎应该为给定的语言或地区在搜索结果中列出哪个页面版本")
                    .setLink("https://web.dev/hreflang/")
    ),

    /**
     * The title and description advise using HTTPS, while the constant's name describes the
     * failing case.
     */
    DOES_NOT_USE_HTTPS(
            new TaskDescriptor()
                    .setTitle("使用 HTTPS")
                    .setDescription("所有网站都应使用 HTTPS 进行保护，即使网站不处理敏感数据也是如此。HTTPS 可防止入侵者篡改或被动监听您的网站与用户之间的通信。")
                    .setLink("https://web.dev/why-https/")
    ),
    /**
     * This title names the problem found ("page lacks DOCTYPE") rather than the rule, unlike most
     * earlier titles.
     */
    DOCUMENT_HAS_DOCTYPE(
            new TaskDescriptor()
                    .setTitle("页面缺少 HTML DOCTYPE")
                    .setDescription("指定 doctype 可防止浏览器切换到 quirks 模式，这可能会导致网页以意想不到的方式呈现。")
                    .setLink("https://web.dev/doctype/")
    ),
    /**
     * The description gives two ways to pass: a meta charset inside the document's first 1024
     * bytes, or a charset in the Content-Type response header.
     */
    DOCUMENT_CHARSET(
            new TaskDescriptor()
                    .setTitle("字符集声明在 HTML 中缺失或出现过晚")
                    .setDescription("确保文档的 <head> 中的 <meta charset> 元素完全包含在文档的前 1024 个字节内，或者确保 Content-Type HTTP 响应标头包含与有效 IANA 名称匹配的 charset 指令。")
                    .setLink("https://web.dev/charset/")
    ),
    /**
     * The title warns against putting user-scalable=no in the meta viewport.
     */
    DOCUMENT_HAS_USER_UN_SCALABLE(
            new TaskDescriptor()
                    .setTitle("不应该在 meta viewport 中使用 user-scalable=no")
                    .setDescription("对于依赖屏幕放大来正确查看网页内容的低视力用户来说，禁用缩放是个问题")
                    .setLink("https://web.dev/meta-viewport/")
    ),

    ACTIVE_ELEMENT_MUST_BE_UNIQUE(
            new TaskDescriptor()
                    .setTitle("元素的 id 属性必须是唯一的")
                    .setDescription("元素的 id 必须是唯一的，以确保页面的可访问性和正确性")
                    .setLink("https://dequeuniversity.com/rules/axe/4.8/duplicate-id-active")
    ),
    HTML_ELEMENT_MUST_HAVE_LANG_ATTRIBUTE(
            new TaskDescriptor()
                    .setTitle("html 元素应该包含 lang 属性")
                    .setDescription("如果页面没有指定 lang 属性，屏幕阅读器会假定页面使用用户在设置屏幕阅读器时选择的默认语言。如果页面的实际语言并非默认语言，那么屏幕阅读器可能会读错页面内容。")
                    .setLink("https://dequeuniversity.com/rules/axe/4.8/html-has-lang")
    ),
    HEADING_ELEMENTS_SHOULD_DESCEND_IN_ORDER(
            new TaskDescriptor()
                    .setTitle("标题元素应该按顺序下降")
                    .setDescription("顺序正确、不越级的标题传达了页面的语义结构，使使用辅助技术时更容易导航和理解")
                    .setLink("https://dequeuniversity.com/rules/axe/4.8/heading-order")
    ),
    /**
     * The text ties a missing canonical tag to duplicate URLs from pagination, tags and
     * categories.
     */
    DOCUMENT_HAS_CANONICAL(
            new TaskDescriptor()
                    .setTitle("页面缺少 canonical 标签")
                    .setDescription("canonical 标签（<link rel=\"canonical\">）告诉搜索引擎哪个 URL 是页面的权威版本，有效防止重复内容问题。CMS 系统尤其容易因分页、标签、分类等生成多个指向相同内容的 URL，缺少 canonical 会分散页面权重。")
                    .setLink("https://developers.google.com/search/docs/crawling-indexing/consolidate-duplicate-urls")
    ),
    /**
     * The text treats both zero H1 elements and more than one as failing; only exactly one passes.
     */
    DOCUMENT_HAS_SINGLE_H1(
            new TaskDescriptor()
                    .setTitle("页面应有且仅有一个 H1 标题")
                    .setDescription("H1 是搜索引擎理解页面主题的核心信号。页面应有且仅有一个 H1 元素，缺少 H1 会让搜索引擎难以判断页面主题，多个 H1 则会分散主题权重。")
                    .setLink("https://web.dev/headings-and-landmarks/")
    ),
    /**
     * The two Open Graph constants share one link and differ only in the tag they describe,
     * og:title or og:description.
     */
    DOCUMENT_HAS_OPEN_GRAPH_TITLE(
            new TaskDescriptor()
                    .setTitle("页面缺少 Open Graph 标题标签")
                    .setDescription("og:title 标签控制页面在社交媒体分享时的标题展示，部分搜索引擎也会参考 Open Graph 数据。缺少该标签会导致社交分享时显示效果不可控。")
                    .setLink("https://ogp.me/")
    ),
    DOCUMENT_HAS_OPEN_GRAPH_DESCRIPTION(
            new TaskDescriptor()
                    .setTitle("页面缺少 Open Graph 描述标签")
                    .setDescription("og:description 标签控制页面在社交媒体分享时的摘要展示。缺少该标签会导致社交分享时摘要内容不可控，通常会被平台自动抓取页面首段文字替代，效果较差。")
                    .setLink("https://ogp.me/")
    );

    /**
     * Final and assigned once in the constructor, so a constant never switches to a different
     * descriptor object.
     */
    private final TaskDescriptor descriptor;

    /**
     * Enum constructors are implicitly private; this one runs once per constant, in declaration
     * order, during class initialisation.
     */
    CheckItemEnum(TaskDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the stored instance itself, not a copy, so every caller of a given constant gets the
     * same object.
     */
    public TaskDescriptor getTaskDescriptor() {
        return this.descriptor;
    }
}
