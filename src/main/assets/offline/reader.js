(function () {
  const main = document.getElementById('lesson');

  function show() {
    const lesson = YasyStore.list()[parseInt(location.hash.slice(1), 10) || 0];
    main.textContent = lesson ? '' : 'No saved lesson yet: save one in the settings tab of the app.';
    if (!lesson) return;
    const title = document.createElement('h2');
    title.textContent = lesson.title;
    const start = document.createElement('button');
    start.textContent = 'Start guided lesson';
    start.onclick = () => GuidedLesson.start(lesson, main);
    main.append(title, BilingualText.render(lesson.lines), start);
  }

  addEventListener('hashchange', show);
  show();
})();
