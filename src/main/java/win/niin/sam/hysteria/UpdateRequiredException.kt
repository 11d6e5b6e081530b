/*
 * IOException with the fixed UPDATE_REQUIRED_MESSAGE, caught by any IOException handler.
 */
package win.niin.sam.hysteria

import java.io.IOException

class UpdateRequiredException :
    IOException(UPDATE_REQUIRED_MESSAGE)
