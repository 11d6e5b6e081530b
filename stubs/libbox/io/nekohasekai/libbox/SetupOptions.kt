// Stand-in for sing-box's libbox: it checks configs as the core would but carries no traffic.
package io.nekohasekai.libbox

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var logMaxLines = 0
    var debug = false
}
