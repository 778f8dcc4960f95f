(function () {
  const button = document.createElement('button');
  button.className = 'yasy-drawer-button';
  button.textContent = 'Lessons';
  const drawer = document.createElement('nav');
  drawer.className = 'yasy-drawer';
  drawer.hidden = true;
  button.onclick = () => {
    drawer.hidden = !drawer.hidden;
    const lessons = YasyStore.list();
    drawer.textContent = lessons.length ? '' : 'No saved lessons.';
    lessons.forEach((lesson, index) => {
      const link = document.createElement('a');
      link.href = '/app/offline-yasy/#' + index;
      link.target = '_top';
      link.textContent = lesson.title;
      drawer.append(link);
    });
  };
  document.body.append(drawer, button);
})();
