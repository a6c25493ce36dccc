precision highp float;

uniform sampler2D u_Texture;
uniform sampler2D u_NightTexture;

uniform vec3 u_SunDir;
uniform vec3 u_ObserverDir;

uniform float u_MinCos;
uniform float u_Zoom;
uniform float u_LongitudeOffset;
uniform float u_LatitudeOffset;

uniform vec4 u_StationColor;
uniform vec4 u_RingColor;
uniform vec4 u_TintColor;

varying vec2 v_TexCoordinate;

void main () {
    // longitude and latitude of this point of the map or globe
    float lon = (v_TexCoordinate.x - 0.5) * 6.2831853 / u_Zoom + u_LongitudeOffset;
    float lat = (0.5 - v_TexCoordinate.y) * 3.1415927 / u_Zoom + u_LatitudeOffset;
    vec2 uv = vec2(lon / 6.2831853 + 0.5, 0.5 - lat / 3.1415927);
    vec3 normal = vec3(cos(lat) * cos(lon), cos(lat) * sin(lon), sin(lat));

    // day texture where the sun is up, city lights at night, soft across the terminator
    float daylight = smoothstep(-0.1, 0.1, dot(normal, u_SunDir));
    vec4 color = mix(texture2D(u_NightTexture, uv), texture2D(u_Texture, uv), daylight);

    // footprint: points closer to the observer direction than the minimum cosine, edged by a ring
    float cosine = dot(normal, u_ObserverDir);
    if (cosine > u_MinCos) {
        color = mix(color, u_StationColor, 0.25 * u_StationColor.a);
    }
    float edge = abs(acos(clamp(cosine, -1.0, 1.0)) - acos(clamp(u_MinCos, -1.0, 1.0)));
    if (edge < 0.01) {
        color = mix(color, u_RingColor, u_RingColor.a);
    }

    // night mode: brightness only, in the tint color
    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(luminance, luminance, luminance, color.a) * u_TintColor;
}
