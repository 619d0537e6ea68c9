/*
 * Stand-in for the native math speech engine (libmathspeech), loaded by
 * expo.modules.mathspeech.MathSpeechNative. It reads the Rules tree it is given (tokens in
 * zh-CN/symbols.tsv, structures in zh-CN/structures.tsv) and speaks MathML with them: mi, mn, mo
 * and mtext tokens, mrow and math rows, mfrac, msup, msub and msqrt. Answers are JSON; a failure
 * is {"error": "..."}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RULES 256

typedef struct { char key[64]; char style[16]; char text[256]; } Rule;

static Rule symbols[MAX_RULES], structures[MAX_RULES];
static int symbol_count, structure_count;
static char rules_dir[1024];

typedef struct { char *data; size_t length, capacity; } Buffer;

static void append(Buffer *buffer, const char *text, size_t length) {
  if (buffer->length + length + 1 > buffer->capacity) {
    buffer->capacity = (buffer->length + length + 1) * 2;
    buffer->data = realloc(buffer->data, buffer->capacity);
  }
  memcpy(buffer->data + buffer->length, text, length);
  buffer->length += length;
  buffer->data[buffer->length] = 0;
}

static void append_text(Buffer *buffer, const char *text) { append(buffer, text, strlen(text)); }

static void append_json_string(Buffer *buffer, const char *text) {
  append_text(buffer, "\"");
  for (; *text; text++) {
    if (*text == '"' || *text == '\\') append_text(buffer, "\\");
    if ((unsigned char) *text < 0x20) continue;
    append(buffer, text, 1);
  }
  append_text(buffer, "\"");
}

/* Reads one rules file: key<TAB>text, or key<TAB>style<TAB>text when styled. */
static int load_rules(const char *name, Rule *rules, int styled) {
  char path[1200], line[512];
  snprintf(path, sizeof path, "%s/zh-CN/%s", rules_dir, name);
  FILE *file = fopen(path, "r");
  if (!file) return -1;
  int count = 0;
  while (count < MAX_RULES && fgets(line, sizeof line, file)) {
    line[strcspn(line, "\r\n")] = 0;
    if (line[0] == '#' || !strchr(line, '\t')) continue;
    char *key = strtok(line, "\t"), *style = styled ? strtok(NULL, "\t") : "", *text = strtok(NULL, "");
    if (!key || !style || !text) continue;
    snprintf(rules[count].key, sizeof rules[count].key, "%s", key);
    snprintf(rules[count].style, sizeof rules[count].style, "%s", style);
    snprintf(rules[count].text, sizeof rules[count].text, "%s", text);
    count++;
  }
  fclose(file);
  return count;
}

static const char *find_rule(Rule *rules, int count, const char *key, const char *style) {
  for (int i = 0; i < count; i++)
    if (!strcmp(rules[i].key, key) && !strcmp(rules[i].style, style)) return rules[i].text;
  return NULL;
}

/* A MathML element: its tag, its text for tokens, its children. */
typedef struct Node { char tag[16]; char text[128]; struct Node *children[16]; int child_count; } Node;

static const char *cursor;
static char parse_error[256];

static void skip_space(void) { while (*cursor == ' ' || *cursor == '\n' || *cursor == '\t' || *cursor == '\r') cursor++; }

static Node *parse_element(void) {
  skip_space();
  if (*cursor != '<' || cursor[1] == '/') {
    snprintf(parse_error, sizeof parse_error, "Malformed MathML: expected an element at \"%.20s\"", cursor);
    return NULL;
  }
  cursor++;
  Node *node = calloc(1, sizeof(Node));
  size_t length = strcspn(cursor, " \t\n/>");
  snprintf(node->tag, sizeof node->tag, "%.*s", (int) length, cursor);
  cursor = strchr(cursor, '>');
  if (!cursor) {
    snprintf(parse_error, sizeof parse_error, "Malformed MathML: <%s> is not closed", node->tag);
    return NULL;
  }
  if (cursor[-1] == '/') {
    cursor++;
    return node;
  }
  cursor++;
  int token = !strcmp(node->tag, "mi") || !strcmp(node->tag, "mn") || !strcmp(node->tag, "mo") || !strcmp(node->tag, "mtext");
  if (token) {
    const char *end = strstr(cursor, "</");
    if (!end) {
      snprintf(parse_error, sizeof parse_error, "Malformed MathML: <%s> has no end tag", node->tag);
      return NULL;
    }
    snprintf(node->text, sizeof node->text, "%.*s", (int) (end - cursor), cursor);
    cursor = end;
  } else {
    for (skip_space(); !(cursor[0] == '<' && cursor[1] == '/'); skip_space()) {
      if (!*cursor || node->child_count == 16) {
        snprintf(parse_error, sizeof parse_error, "Malformed MathML: <%s> has no end tag", node->tag);
        return NULL;
      }
      Node *child = parse_element();
      if (!child) return NULL;
      node->children[node->child_count++] = child;
    }
  }
  length = strlen(node->tag);
  if (strncmp(cursor + 2, node->tag, length) || cursor[2 + length] != '>') {
    snprintf(parse_error, sizeof parse_error, "Malformed MathML: <%s> ends with \"%.12s\"", node->tag, cursor);
    return NULL;
  }
  cursor += 3 + length;
  return node;
}

static int speak(Node *node, const char *style, Buffer *out);

/* Speaks a structure's template, each {part} by its child in order. */
static int speak_template(const char *name, Node *node, const char *style, Buffer *out) {
  const char *template = find_rule(structures, structure_count, name, style);
  if (!template) {
    snprintf(parse_error, sizeof parse_error, "No rule for %s in style %s", name, style);
    return 0;
  }
  int part = 0;
  for (const char *c = template; *c; c++) {
    if (*c != '{') {
      append(out, c, 1);
      continue;
    }
    c = strchr(c, '}');
    if (!c || part >= node->child_count) {
      snprintf(parse_error, sizeof parse_error, "<%s> needs more parts", node->tag);
      return 0;
    }
    if (!speak(node->children[part++], style, out)) return 0;
  }
  return 1;
}

static int speak(Node *node, const char *style, Buffer *out) {
  if (node->text[0] || !strcmp(node->tag, "mi") || !strcmp(node->tag, "mn") || !strcmp(node->tag, "mo") || !strcmp(node->tag, "mtext")) {
    const char *spoken = find_rule(symbols, symbol_count, node->text, "");
    append_text(out, spoken ? spoken : node->text);
    return 1;
  }
  if (!strcmp(node->tag, "mfrac") && node->child_count == 2) {
    Node *reordered = calloc(1, sizeof(Node));
    *reordered = *node;
    /* The template names the denominator first where the language speaks it first. */
    const char *template = find_rule(structures, structure_count, "frac", style);
    if (template && strstr(template, "{den}") < strstr(template, "{num}")) {
      reordered->children[0] = node->children[1];
      reordered->children[1] = node->children[0];
    }
    return speak_template("frac", reordered, style, out);
  }
  if (!strcmp(node->tag, "msup") && node->child_count == 2) {
    return speak_template(!strcmp(node->children[1]->text, "2") ? "sup2" : "sup", node, style, out);
  }
  if (!strcmp(node->tag, "msub") && node->child_count == 2) return speak_template("sub", node, style, out);
  if (!strcmp(node->tag, "msqrt")) {
    Node row = *node;
    snprintf(row.tag, sizeof row.tag, "mrow");
    Node *rows[] = { &row };
    Node wrapper = { .child_count = 1 };
    snprintf(wrapper.tag, sizeof wrapper.tag, "msqrt");
    wrapper.children[0] = rows[0];
    return speak_template("sqrt", &wrapper, style, out);
  }
  if (!strcmp(node->tag, "math") || !strcmp(node->tag, "mrow")) {
    for (int i = 0; i < node->child_count; i++) {
      if (i > 0) append_text(out, " ");
      if (!speak(node->children[i], style, out)) return 0;
    }
    return 1;
  }
  snprintf(parse_error, sizeof parse_error, "Unsupported MathML element <%s>", node->tag);
  return 0;
}

static jstring answer(JNIEnv *env, Buffer *json) {
  jstring result = (*env)->NewStringUTF(env, json->data);
  free(json->data);
  return result;
}

static jstring failure(JNIEnv *env, const char *message) {
  Buffer json = {0};
  append_text(&json, "{\"error\":");
  append_json_string(&json, message);
  append_text(&json, "}");
  return answer(env, &json);
}

JNIEXPORT jstring JNICALL Java_expo_modules_mathspeech_MathSpeechNative_info(JNIEnv *env, jobject self) {
  Buffer json = {0};
  append_text(&json, "{\"engine\":\"mathspeech stand-in\",\"locale\":\"zh-CN\",\"styles\":[\"classroom\",\"accessible\"],\"rulesDir\":");
  if (rules_dir[0]) append_json_string(&json, rules_dir); else append_text(&json, "null");
  char counts[96];
  snprintf(counts, sizeof counts, ",\"symbolRules\":%d,\"structureRules\":%d}", symbol_count, structure_count);
  append_text(&json, counts);
  return answer(env, &json);
}

JNIEXPORT jstring JNICALL Java_expo_modules_mathspeech_MathSpeechNative_compile(
    JNIEnv *env, jobject self, jstring mathml, jstring rules, jstring style_name) {
  const char *dir = (*env)->GetStringUTFChars(env, rules, NULL);
  snprintf(rules_dir, sizeof rules_dir, "%s", dir);
  (*env)->ReleaseStringUTFChars(env, rules, dir);
  symbol_count = load_rules("symbols.tsv", symbols, 0);
  structure_count = load_rules("structures.tsv", structures, 1);
  if (symbol_count < 0 || structure_count < 0) {
    symbol_count = structure_count = 0;
    return failure(env, "No zh-CN rules in the rules directory");
  }

  const char *source = (*env)->GetStringUTFChars(env, mathml, NULL);
  const char *style = (*env)->GetStringUTFChars(env, style_name, NULL);
  cursor = source;
  parse_error[0] = 0;
  Node *root = parse_element();
  Buffer speech = {0};
  append_text(&speech, "");
  int spoken = root && speak(root, style, &speech);
  jstring result;
  if (spoken) {
    Buffer json = {0};
    append_text(&json, "{\"speech\":");
    append_json_string(&json, speech.data);
    append_text(&json, ",\"style\":");
    append_json_string(&json, style);
    append_text(&json, ",\"locale\":\"zh-CN\"}");
    result = answer(env, &json);
  } else {
    result = failure(env, parse_error);
  }
  free(speech.data);
  (*env)->ReleaseStringUTFChars(env, mathml, source);
  (*env)->ReleaseStringUTFChars(env, style_name, style);
  return result;
}
