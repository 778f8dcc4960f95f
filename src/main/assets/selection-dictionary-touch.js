// Stands in for the site's selection-dictionary script: after a touch selection, a bubble under it
// with the translation of the saved-lesson line that holds the selected text.
(function () {
  let bubble = null;
  document.addEventListener('touchend', () => setTimeout(() => {
    if (bubble) bubble.remove();
    const selection = getSelection();
    const selected = selection.toString().trim();
    if (!selected) return;
    let lessons = [];
    try {
      lessons = JSON.parse(localStorage.getItem('yasy-lessons')) || [];
    } catch (e) {
      return;
    }
    const line = [].concat(...lessons.map(lesson => lesson.lines)).find(l => l.text.includes(selected));
    if (!line) return;
    const box = selection.getRangeAt(0).getBoundingClientRect();
    bubble = document.createElement('div');
    bubble.textContent = line.translation;
    bubble.style.cssText = 'position:absolute;z-index:10000;padding:4px 8px;background:#212121;color:#fff;left:'
      + (box.left + scrollX) + 'px;top:' + (box.bottom + scrollY + 6) + 'px';
    document.body.append(bubble);
  }, 0));
})();
