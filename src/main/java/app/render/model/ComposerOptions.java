package app.render.model;

/**
 * 图片合成的选项（目前没有可设置的项）.
 */
public class ComposerOptions {
}
