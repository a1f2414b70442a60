#!/usr/bin/env python3
"""Stand-in for the assistant's server, an AI service that can't be had here.

Answers the app's POSTs of {prompt, instructions, context} with {content, hint, title, suggestions}
built from the request itself. Listens on the port of the assistant_url setting in
src/main/res/values/strings.xml. Start it with: python3 stubs/assistant_server.py
"""
import json
import pathlib
import re
from http.server import BaseHTTPRequestHandler, HTTPServer

STRINGS = pathlib.Path(__file__).resolve().parent.parent / "src/main/res/values/strings.xml"
PORT = int(re.search(r'name="assistant_url"[^>]*>http://localhost:(\d+)', STRINGS.read_text()).group(1))


def answer(request):
    prompt = (request.get("prompt") or "").strip()
    instructions = (request.get("instructions") or "").strip()
    kind = (request.get("context") or {}).get("kind")
    content = f"You asked: {prompt}"
    if kind:
        content += f" About this {kind}."
    if instructions:
        content += f" Following your instructions: {instructions}."
    words = sorted(re.findall(r"[A-Za-z']+", prompt), key=len, reverse=True) or [prompt]
    topic, other = words[0].lower(), words[min(1, len(words) - 1)].lower()
    return {
        "content": content,
        "title": " ".join(prompt.split()[:6]),
        "hint": f"Ask me more about {topic}",
        "suggestions": [f"Tell me more about {topic}", f"Give an example of {other}"],
    }


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            request = None
        if not isinstance(request, dict) or not (request.get("prompt") or "").strip():
            self.send_error(400, "A prompt is required")
            return
        body = json.dumps(answer(request)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print(f"Assistant stand-in on http://localhost:{PORT}")
    HTTPServer(("localhost", PORT), Handler).serve_forever()
