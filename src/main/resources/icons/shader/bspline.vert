#version 130
// One segment of a uniform cubic B-spline: in_Position.x runs 0..1 along it.
uniform sampler2D controlPoints;
uniform mat4 modelMatrix;
uniform float colorOffset;
uniform float colorScale;
uniform float colorOverride;

in vec3 in_Position;
in vec3 in_Color;

out vec3 color;

void main()
{
	float t = in_Position.x;
	float s = 1.0 - t;
	vec4 w = vec4(s * s * s, 3.0 * t * t * t - 6.0 * t * t + 4.0,
			-3.0 * t * t * t + 3.0 * t * t + 3.0 * t + 1.0, t * t * t) / 6.0;
	vec3 p = w.x * texelFetch(controlPoints, ivec2(0, 0), 0).rgb
			+ w.y * texelFetch(controlPoints, ivec2(1, 0), 0).rgb
			+ w.z * texelFetch(controlPoints, ivec2(2, 0), 0).rgb
			+ w.w * texelFetch(controlPoints, ivec2(3, 0), 0).rgb;
	gl_Position = modelMatrix * vec4(p, 1.0);

	// From green at the caller's end to red at the callee's end; context edges take in_Color.
	float e = colorOffset + t * colorScale;
	color = mix(in_Color, vec3(e, 0.7 * (1.0 - e), 0.0), colorOverride);
}
