package win.niin.sam.hysteria

import java.io.IOException

/**
 * Because this is an IOException, handlers that catch I/O errors also catch it.
 */
class UpdateRequiredException :
    IOException("当前客户端版本已停用，请更新后继续使用")
