// Stand-in for the com.hzy selector library, which Maven Central does not serve.
package com.hzy.selector.bean

class MediaSelectorFile(var filePath: String?)
