/*
 * Splices GLSL code chunks into a shader source string at fixed comment markers, in call and
 * implement pairs for general, LUT, Sharp and HDR code. Every public method first checks whether
 * the chunk already appears, and if it does, returns the source unchanged. Otherwise it replaces
 * the marker with the chunk followed by the same marker. Because the marker is kept, repeated
 * calls append chunks in call order, each new one landing just before the marker.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

/**
 * Shared method markers used by effect code generation/replacement logic.
 */
public class MethodMarkers {
    private static final String implMethodMarker = "/* implement method */";
    private static final String callMethodMarker = "/* call method */";
    private static final String implLutMarker = "/* implement LUT method */";
    private static final String callLutMarker = "/* call LUT method */";
    private static final String implSharpMarker = "/* implement Sharp method */";
    private static final String callSharpMarker = "/* call Sharp method */";
    private static final String implHdrMarker = "/* implement HDR method */";
    private static final String callHdrMarker = "/* call HDR method */";

    public static String ensureCallMethod(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + callMethodMarker, callMethodMarker);
        return glCode;
    }

    /**
     * String.replace rewrites every occurrence of the marker, so a source holding the marker twice
     * gets the chunk twice; a source without the marker comes back unchanged.
     */
    private static String replaceMarker(String shader, String value, String marker) {
        return shader.replace(marker,value);
    }
    public static String ensureCallHdr(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + callHdrMarker, callHdrMarker);
        return glCode;
    }
    public static String ensureImplHdr(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + implHdrMarker, implHdrMarker);
        return glCode;
    }

    public static String ensureImplMethod(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + implMethodMarker, implMethodMarker);
        return glCode;
    }

    public static String ensureCallLut(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + callLutMarker, callLutMarker);
        return glCode;
    }

    public static String ensureImplLut(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + implLutMarker, implLutMarker);
        return glCode;
    }

    public static String ensureCallSharp(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + callSharpMarker, callSharpMarker);
        return glCode;
    }

    public static String ensureImplSharp(String glCode, String codeChunk) {
        if (glCode.contains(codeChunk)) {
            return glCode;
        }
        glCode = replaceMarker(glCode, codeChunk + implSharpMarker, implSharpMarker);
        return glCode;
    }

}
