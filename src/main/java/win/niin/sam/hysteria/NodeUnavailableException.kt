/*
 * An IOException whose message is fixed, so throwing it takes no arguments.
 */
package win.niin.sam.hysteria

import java.io.IOException

class NodeUnavailableException : IOException("该线路暂不可用，请稍后重试")
