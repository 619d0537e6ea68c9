/*
 * Stand-in for the native vision preprocessing library (libtifenxia_vision_preprocess), loaded by
 * expo.modules.visionpreprocess.VisionPreprocessBridge. Tensors are the bitmap's pixels, read
 * through JNI, resized (nearest pixel) and normalised into float32. The models are not run: a
 * model file must exist and name its kind on its first line, and the answer is computed from the
 * image (ink projections for orientation and question bands, the bright region for a page). A
 * failure is a RuntimeException whose message is "CODE|detail".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int width, height; jint *pixels; } Image;

static Image read_bitmap(JNIEnv *env, jobject bitmap) {
  jclass type = (*env)->GetObjectClass(env, bitmap);
  Image image;
  image.width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
  image.height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
  jintArray pixels = (*env)->NewIntArray(env, image.width * image.height);
  (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"),
                         pixels, 0, image.width, 0, 0, image.width, image.height);
  image.pixels = malloc(sizeof(jint) * image.width * image.height);
  (*env)->GetIntArrayRegion(env, pixels, 0, image.width * image.height, image.pixels);
  return image;
}

static int channel(jint pixel, int shift) { return (pixel >> shift) & 0xff; }

static double luma(jint pixel) { return 0.299 * channel(pixel, 16) + 0.587 * channel(pixel, 8) + 0.114 * channel(pixel, 0); }

/* size x size RGB floats, (value / 255 - mean) / deviation, in HWC order. */
static jbyteArray tensor(JNIEnv *env, jobject bitmap, int size, float mean, float deviation) {
  Image image = read_bitmap(env, bitmap);
  int count = size * size * 3;
  float *values = malloc(sizeof(float) * count);
  for (int y = 0; y < size; y++) {
    for (int x = 0; x < size; x++) {
      jint pixel = image.pixels[(y * image.height / size) * image.width + x * image.width / size];
      for (int c = 0; c < 3; c++) values[(y * size + x) * 3 + c] = (channel(pixel, 16 - 8 * c) / 255.0f - mean) / deviation;
    }
  }
  jbyteArray result = (*env)->NewByteArray(env, count * 4);
  (*env)->SetByteArrayRegion(env, result, 0, count * 4, (jbyte *) values);
  free(values);
  free(image.pixels);
  return result;
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_prepareQuestionTensor(JNIEnv *env, jobject self, jobject bitmap) {
  return tensor(env, bitmap, 320, 0.0f, 1.0f);
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_prepareOrientationTensor(JNIEnv *env, jobject self, jobject bitmap) {
  return tensor(env, bitmap, 224, 0.45f, 0.225f);
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_prepareDocumentScannerTensor(JNIEnv *env, jobject self, jobject bitmap) {
  return tensor(env, bitmap, 256, 0.5f, 0.5f);
}

static jobject fail(JNIEnv *env, const char *code, const char *detail) {
  char message[512];
  snprintf(message, sizeof message, "%s|%s", code, detail);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
  return NULL;
}

static long question_model_bytes = -1;

/* The model file's size when it exists and its first line names the kind, else -1 with an exception. */
static long check_model(JNIEnv *env, jstring path_string, const char *kind) {
  const char *path = (*env)->GetStringUTFChars(env, path_string, NULL);
  char line[256] = "", detail[600];
  FILE *file = fopen(path, "rb");
  long size = -1;
  if (!file) {
    snprintf(detail, sizeof detail, "Cannot open model %s", path);
    fail(env, "ERR_VISION_PREPROCESS_MODEL_LOAD_FAILED", detail);
  } else {
    if (!fgets(line, sizeof line, file) || !strstr(line, kind)) {
      snprintf(detail, sizeof detail, "%s is not a %s model", path, kind);
      fail(env, "ERR_VISION_PREPROCESS_MODEL_LOAD_FAILED", detail);
    } else {
      fseek(file, 0, SEEK_END);
      size = ftell(file);
    }
    fclose(file);
  }
  (*env)->ReleaseStringUTFChars(env, path_string, path);
  return size;
}

static jobject new_object(JNIEnv *env, const char *class_name) {
  jclass type = (*env)->FindClass(env, class_name);
  return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
}

static jobject boxed(JNIEnv *env, double value) {
  jclass type = (*env)->FindClass(env, "java/lang/Double");
  return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "(D)V"), value);
}

static jobject flag(JNIEnv *env, int value) {
  jclass type = (*env)->FindClass(env, "java/lang/Boolean");
  return (*env)->CallStaticObjectMethod(env, type, (*env)->GetStaticMethodID(env, type, "valueOf", "(Z)Ljava/lang/Boolean;"), (jboolean) value);
}

static void put(JNIEnv *env, jobject map, const char *key, jobject value) {
  jclass type = (*env)->FindClass(env, "java/util/HashMap");
  (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, type, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                           (*env)->NewStringUTF(env, key), value);
}

static void add(JNIEnv *env, jobject list, jobject value) {
  jclass type = (*env)->FindClass(env, "java/util/ArrayList");
  (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, type, "add", "(Ljava/lang/Object;)Z"), value);
}

static jobject box(JNIEnv *env, int x, int y, int width, int height) {
  jobject map = new_object(env, "java/util/HashMap");
  put(env, map, "x", boxed(env, x));
  put(env, map, "y", boxed(env, y));
  put(env, map, "width", boxed(env, width));
  put(env, map, "height", boxed(env, height));
  return map;
}

/*
 * Ink per pixel, row and column: on each row, the darker pixels between its first and last bright
 * (paper) pixel, so a dark background around the page is not ink.
 */
static void ink_profiles(Image *image, unsigned char *ink_mask, double *rows, double *columns) {
  for (int y = 0; y < image->height; y++) {
    jint *row = image->pixels + y * image->width;
    int first = 0, last = image->width - 1;
    while (first < image->width && luma(row[first]) <= 170) first++;
    while (last > first && luma(row[last]) <= 170) last--;
    for (int x = first; x < last; x++) {
      int ink = luma(row[x]) < 160;
      if (ink_mask) ink_mask[y * image->width + x] = ink;
      rows[y] += ink;
      columns[x] += ink;
    }
  }
}

static double variance(double *values, int count) {
  double mean = 0, sum = 0;
  for (int i = 0; i < count; i++) mean += values[i] / count;
  for (int i = 0; i < count; i++) sum += (values[i] - mean) * (values[i] - mean) / count;
  return sum;
}

JNIEXPORT jobject JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_runOrientationModel(JNIEnv *env, jobject self, jobject bitmap, jstring model) {
  if (check_model(env, model, "orientation") < 0) return NULL;
  Image image = read_bitmap(env, bitmap);
  double *rows = calloc(image.height, sizeof(double)), *columns = calloc(image.width, sizeof(double));
  ink_profiles(&image, NULL, rows, columns);
  /* Lines of text make the row profile uneven: horizontal text is upright, vertical text turned. */
  double across = variance(rows, image.height) / image.width, down = variance(columns, image.width) / image.height;
  jobject result = new_object(env, "java/util/HashMap");
  put(env, result, "rotation", boxed(env, across >= down ? 0 : 90));
  put(env, result, "confidence", boxed(env, across + down > 0 ? (across > down ? across : down) / (across + down) : 0));
  free(rows);
  free(columns);
  free(image.pixels);
  return result;
}

JNIEXPORT jobject JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_prewarmQuestionModel(JNIEnv *env, jobject self, jstring model) {
  long size = check_model(env, model, "question");
  if (size < 0) return NULL;
  question_model_bytes = size;
  jobject result = new_object(env, "java/util/HashMap");
  put(env, result, "loaded", flag(env, 1));
  put(env, result, "modelBytes", boxed(env, size));
  return result;
}

JNIEXPORT jobject JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_runQuestionLayoutModel(JNIEnv *env, jobject self, jobject bitmap, jstring model) {
  if (question_model_bytes < 0 && Java_expo_modules_visionpreprocess_VisionPreprocessBridge_prewarmQuestionModel(env, self, model) == NULL) return NULL;
  Image image = read_bitmap(env, bitmap);
  double *rows = calloc(image.height, sizeof(double)), *columns = calloc(image.width, sizeof(double));
  unsigned char *ink = calloc(image.width * image.height, 1);
  ink_profiles(&image, ink, rows, columns);
  /* A question is a band of inked rows; a gap of blank rows a fiftieth of the height ends it. */
  jobject boxes = new_object(env, "java/util/ArrayList");
  int gap = image.height / 50 + 1, start = -1, blank = 0, count = 0;
  for (int y = 0; y <= image.height; y++) {
    int inked = y < image.height && rows[y] > 0;
    if (inked) {
      if (start < 0) start = y;
      blank = 0;
    } else if (start >= 0 && ++blank >= gap) {
      int end = y - blank + 1, left = image.width, right = 0;
      for (int yy = start; yy < end; yy++)
        for (int x = 0; x < image.width; x++)
          if (ink[yy * image.width + x]) {
            left = x < left ? x : left;
            right = x > right ? x : right;
          }
      if (end - start >= 2) {
        add(env, boxes, box(env, left, start, right - left + 1, end - start));
        count++;
      }
      start = -1;
    }
  }
  jobject result = new_object(env, "java/util/HashMap");
  put(env, result, "questionCount", boxed(env, count));
  put(env, result, "boxes", boxes);
  free(ink);
  free(rows);
  free(columns);
  free(image.pixels);
  return result;
}

JNIEXPORT jobject JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_runDocumentScannerModel(JNIEnv *env, jobject self, jobject bitmap, jstring model) {
  if (check_model(env, model, "document") < 0) return NULL;
  Image image = read_bitmap(env, bitmap);
  /* The page is what is much brighter than the darkest half of the picture. */
  int left = image.width, top = image.height, right = -1, bottom = -1, bright = 0;
  for (int y = 0; y < image.height; y++)
    for (int x = 0; x < image.width; x++)
      if (luma(image.pixels[y * image.width + x]) > 170) {
        bright++;
        if (x < left) left = x;
        if (x > right) right = x;
        if (y < top) top = y;
        if (y > bottom) bottom = y;
      }
  double coverage = (double) bright / (image.width * image.height);
  jobject result = new_object(env, "java/util/HashMap");
  put(env, result, "pageFound", flag(env, coverage > 0.1 && coverage < 0.98));
  put(env, result, "coverage", boxed(env, coverage));
  if (right >= 0) put(env, result, "box", box(env, left, top, right - left + 1, bottom - top + 1));
  free(image.pixels);
  return result;
}

JNIEXPORT void JNICALL Java_expo_modules_visionpreprocess_VisionPreprocessBridge_releaseQuestionModel(JNIEnv *env, jobject self) {
  question_model_bytes = -1;
}
