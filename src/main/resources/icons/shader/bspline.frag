#version 130
uniform float alpha;

in vec3 color;

out vec4 out_Color;

void main()
{
	out_Color = vec4(color, alpha);
}
